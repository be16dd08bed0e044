package theme;

import app.display.TextStyle;
import rs.lib.mp.gl.display.NineSlice;
import rs.lib.mp.gl.ui.Button;
import rs.lib.mp.gl.ui.PaletteSkin;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiStyle;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.FloatRect;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureBitmap;
import rs.lib.mp.pixi.TextureRegion;
import texture.TextureSet;
import yo.lib.mp.gl.core.CoreStage;

/**
 * The app's theme: the palette of the HUD (panel backgrounds over the landscape, the content's
 * colour, the focus and highlight colours, each for the light and the dark scheme), the font
 * styles by role at the UI scale, and the skins and textures that the HUD's controls share, cut
 * from the stage's UI atlas. Each skin getter makes a new display object, so no two controls share
 * one.
 */
public class BaseStyle extends UiStyle {
    /** The pixels of a day texture's border, around its stretchable centre. */
    private static final float DAY_TEXTURE_BORDER = 8f;

    private final TextStyle smallFontStyle;
    private final TextStyle mediumFontStyle;
    private final TextStyle temperatureFontStyle;
    private final TextStyle windFontStyle;
    private final TextStyle timeFontStyle;

    public BaseStyle(UiManager uiManager) {
        super(uiManager);
        // Sizes are units times the UI scale, so at scale 2 the medium font is 30.
        float scale = getScale();
        smallFontStyle = new TextStyle(12f * scale);
        mediumFontStyle = new TextStyle(15f * scale);
        temperatureFontStyle = new TextStyle(36f * scale);
        windFontStyle = new TextStyle(13f * scale);
        timeFontStyle = new TextStyle(11f * scale);

        // Each key gets the light scheme's value, then the dark one. Skins and buttons look values
        // up by these names, so a renamed key must be renamed there too.
        Palette palette = getPalette();
        palette.set("backgroundColor", 0x000000, 0x000000);
        palette.set("backgroundAlpha", 0.35f, 0.5f);
        palette.set("darkBackgroundColor", 0x000000, 0x000000);
        palette.set("darkBackgroundAlpha", 0.55f, 0.7f);
        palette.set("color", 0xffffff, 0xe0e0e0);
        palette.set("alpha", 1f, 0.87f);
        palette.set("minorColor", 0xcccccc, 0x9e9e9e);
        palette.set("focusColor", 0xffb300, 0xffa000);
        palette.set("highlightColor", 0x1e88e5, 0x1565c0);
    }

    // ----- font styles

    /** The style of the controls' text, the medium one. */
    public TextStyle getFontStyle() {
        return mediumFontStyle;
    }

    public TextStyle getSmallFontStyle() {
        return smallFontStyle;
    }

    public TextStyle getMediumFontStyle() {
        return mediumFontStyle;
    }

    /** The large figures of the temperature. */
    public TextStyle getTemperatureFontStyle() {
        return temperatureFontStyle;
    }

    public TextStyle getWindFontStyle() {
        return windFontStyle;
    }

    /** The hours along the time bar. */
    public TextStyle getTimeFontStyle() {
        return timeFontStyle;
    }

    /**
     * Labels take the small font, not the medium one that getFontStyle gives.
     */
    @Override
    public TextStyle getLabelFontStyle() {
        return smallFontStyle;
    }

    // ----- textures, from the stage's UI atlas

    private TextureAtlas getUiAtlas() {
        Object stage = getUiManager().getStage();
        // A stage that is not a CoreStage falls back to this thread's CoreStage for the atlas.
        CoreStage core = stage instanceof CoreStage ? (CoreStage) stage : CoreStage.getThreadInstance();
        return core.getUiAtlas();
    }

    private TextureSet getDayTexture(String name) {
        TextureRegion region = getUiAtlas().requireRegion(name);
        float b = DAY_TEXTURE_BORDER;
        FloatRect frame = region.getFrame();
        // The centre is the frame less 8 px on each side, so a 48 x 40 region gives a 32 x 24
        // centre at (8, 8). A region must be over 16 px each way for the centre to have any size.
        return new TextureSet(region, new FloatRect(b, b, frame.getWidth() - 2 * b, frame.getHeight() - 2 * b));
    }

    /** A panel's rounded background, to be cut into a nine-slice. */
    public TextureSet getDayTextureFront() {
        return getDayTexture("day-front");
    }

    /** The front of a focused or selected day tile. */
    public TextureSet getDayTextureFrontFocus() {
        return getDayTexture("day-front-focus");
    }

    /** The back of a day tile, under its front. */
    public TextureSet getDayTextureBack() {
        return getDayTexture("day-back");
    }

    /** The stripe along the time bar's hours. */
    public TextureRegion getStripeTexture() {
        return getUiAtlas().requireRegion("time-stripe");
    }

    public TextureRegion getCursorBody() {
        return getUiAtlas().requireRegion("cursor-body");
    }

    public TextureRegion getCursorShadow() {
        return getUiAtlas().requireRegion("cursor-shadow");
    }

    public TextureRegion getCursorGlow() {
        return getUiAtlas().requireRegion("cursor-glow");
    }

    /** The tab-shaped background of the live button. */
    public TextureRegion getLiveButtonTexture() {
        return getUiAtlas().requireRegion("live-button");
    }

    // ----- skins

    /** A panel background in the palette's background colour and alpha, light and dark. */
    protected PaletteSkin createPanelSkin() {
        PaletteSkin skin = new PaletteSkin(new NineSlice(getDayTextureFront(), 1f));
        skin.name = "skin";
        // Light and dark names are both set, so the panel follows the scheme.
        skin.setAlphaName("backgroundAlpha");
        skin.setColorName("backgroundColor");
        skin.setDarkAlphaName("darkBackgroundAlpha");
        skin.setDarkColorName("darkBackgroundColor");
        return skin;
    }

    /** The skin of a focused control: the focus colour, opaque. */
    public DisplayObject getFocusedSkin() {
        PaletteSkin skin = new PaletteSkin(new NineSlice(getDayTextureFrontFocus(), 1f));
        skin.name = "skin";
        skin.setColorName("focusColor");
        // The alpha is fixed for both schemes, so a focused control stays opaque whatever the
        // palette's alpha.
        skin.setAlphaValue(1f);
        skin.setDarkAlphaValue(1f);
        return skin;
    }

    /** The skin of a day tile that is not selected: the back in the dark background's colour. */
    public DisplayObject getTileSkin() {
        PaletteSkin skin = new PaletteSkin(new NineSlice(getDayTextureBack(), 1f));
        skin.name = "skin";
        // Only the light scheme's names are set here, unlike the panel skin.
        skin.setAlphaName("darkBackgroundAlpha");
        skin.setColorName("darkBackgroundColor");
        return skin;
    }

    /**
     * Gives the button the live button's shape as its skins: the background colours by default,
     * the focus colour when focused.
     */
    public void applyLiveButtonTexture(Button button) {
        // Each state gets its own skin on its own bitmap, so the default and focused skins share
        // no display object.
        PaletteSkin skin = new PaletteSkin(new TextureBitmap(getLiveButtonTexture()));
        skin.name = "skin";
        skin.setAlphaName("backgroundAlpha");
        skin.setColorName("backgroundColor");
        skin.setDarkAlphaName("darkBackgroundAlpha");
        skin.setDarkColorName("darkBackgroundColor");
        button.setDefaultSkin(skin);
        PaletteSkin focusedSkin = new PaletteSkin(new TextureBitmap(getLiveButtonTexture()));
        focusedSkin.name = "skin";
        focusedSkin.setColorName("focusColor");
        focusedSkin.setAlphaValue(1f);
        focusedSkin.setDarkAlphaValue(1f);
        button.setFocusedSkin(focusedSkin);
    }

    /**
     * Styles a button of the HUD: the medium font, its content in the palette's "color" and
     * "alpha", 8 units of padding, the panel background and the focused skin. Takes the style from
     * the theme of the button's stage.
     */
    public static class ButtonInit extends UiStyle.ControlInit {
        @Override
        public void initControl(UiControl control) {
            Button button = (Button) control;
            // The stage's theme must be a BaseStyle and the control a Button, or these casts throw
            // ClassCastException.
            BaseStyle style = (BaseStyle) control.requireStage().getUiManager().getTheme();
            // Padding is 8 units scaled, so at scale 1.5 it is 12 px.
            float padding = 8f * style.getScale();
            button.setFontStyle(style.getMediumFontStyle());
            button.setContentAlphaKey("alpha");
            button.setContentColorKey("color");
            button.setPaddingX(padding);
            button.setPaddingY(padding);
            button.setDefaultSkin(style.createPanelSkin());
            button.setFocusedSkin(style.getFocusedSkin());
            button.setFocusable(true);
        }
    }
}
