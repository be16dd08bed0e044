/*
 * Drives the UI toolkit on a real GlStage under Robolectric. It checks box layout placement,
 * button clicks and pressed skins from synthetic touches, text field sizing, focus moves by key,
 * theme styling by class and name, palette-coloured icons, and a two-layer day tile skin. setUp
 * wires a renderer and a stage to each other at 300 by 300, so points such as 250,250 are on the
 * stage but outside every control. Several assertions read positions, states or skin colours only
 * after validate, because the tests call validate before each read.
 */
package rs.lib.mp.gl.ui

import android.graphics.Bitmap
import android.view.KeyEvent as AndroidKeyEvent
import app.hud.ThemedIcon
import app.display.TextField
import app.display.TextStyle
import app.geometry.BoxLayout
import app.texture.BitmapTexture
import core.AppContext
import font.FontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.ui.Layout
import yo.lib.gl.ui.forecastPanel.DayTileSkin

@RunWith(RobolectricTestRunner::class)
class UiToolkitTest {
    /**
     * Supplies the font manager that GlStage asks its subclass for through doCreateFontManager;
     * here it is a bare FontManager.
     */
    private class TestStage(renderer: Renderer) : GlStage(renderer) {
        override fun doCreateFontManager() = FontManager()
    }

    private lateinit var stage: GlStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        // The stage takes the renderer in its constructor and the renderer is then pointed back at
        // the stage, so both directions are linked before any control is added.
        val renderer = Renderer("test")
        stage = TestStage(renderer)
        renderer.setStage(stage)
        renderer.setSize(300, 300)
    }

    /**
     * Builds an empty UiControl with a fixed size, to act as a child of known dimensions in
     * layouts.
     */
    private fun control(w: Float, h: Float) = UiControl().apply { setSize(w, h) }

    /**
     * Sends DOWN then UP, both at time 0. Giving a different upX and upY models a press that is
     * released somewhere else.
     */
    private fun tap(x: Float, y: Float, upX: Float = x, upY: Float = y) {
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, x, y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, upX, upY), 0L)
    }

    @Test
    fun rowLayoutPlacesChildrenAGapApartAlignedAndGrowsToHoldThem() {
        val layout = BoxLayout()
        layout.setGap(5f)
        layout.setPadding(2f)
        layout.setVerticalAlign(Layout.CENTER)
        val row = UiContainer(layout)
        val a = control(10f, 10f)
        val b = control(20f, 30f)
        val c = control(5f, 6f)
        row.addChild(a)
        row.addChild(b)
        row.addChild(c)
        // Worked numbers, with padding 2 and gap 5: a.x = 2, b.x = 2 + 10 + 5 = 17, c.x = 17 + 20
        // + 5 = 42, and the width is 42 + 5 + 2 = 49. The tallest child is 30 high, so the height
        // is 30 + 2 * 2 = 34. Centring within that 30 gives a.y = 2 + (30 - 10) / 2 = 12 and c.y =
        // 2 + (30 - 6) / 2 = 14.
        row.validate()

        assertEquals(listOf(2f, 17f, 42f), listOf(a.x, b.x, c.x))
        assertEquals(listOf(12f, 2f, 14f), listOf(a.y, b.y, c.y))
        assertEquals(49f, row.width, 0f)
        assertEquals(34f, row.height, 0f)

        b.setSize(20f, 40f)
        // Revalidating after b grows to 40 makes the height 40 + 4 = 44 and recentres a to 2 + (40
        // - 10) / 2 = 17.
        row.validate()
        assertEquals("the row grows with a child", 44f, row.height, 0f)
        assertEquals(17f, a.y, 0f)
    }

    @Test
    fun buttonClicksOnceForATapInsideNotOutsideNorWhileDisabledAndItsSkinShowsThePress() {
        val button = Button()
        val skin = PaletteSkin(SolidRect())
        skin.setColorValue(0x808080)
        button.setDefaultSkin(skin)
        button.setSize(100f, 40f)
        button.x = 10f
        button.y = 10f
        stage.addChild(button)
        button.validate()
        var clicks = 0
        button.onClick.add { clicks++ }

        // The button covers x 10 to 110 and y 10 to 50, so 50,30 is inside. The next tap presses
        // inside but releases at 250,250, and the last one is wholly outside.
        tap(50f, 30f)
        assertEquals(1, clicks)
        tap(50f, 30f, 250f, 250f)
        assertEquals("released outside", 1, clicks)
        tap(250f, 250f)
        assertEquals(1, clicks)

        // Sending DOWN and UP separately leaves a moment in which the pressed state and the
        // changed skin colour can be seen. The UP then restores the colour and counts as the
        // second click.
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 50f, 30f), 0L)
        button.validate()
        assertEquals(Button.STATE_PRESSED, button.state)
        assertNotEquals(0x808080, skin.shownColor)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, 50f, 30f), 0L)
        button.validate()
        assertEquals(0x808080, skin.shownColor)
        assertEquals(2, clicks)

        button.setEnabled(false)
        // While the button is disabled, a tap inside adds no click, and after validation the
        // skin's alpha is UiControl.DISABLED_ALPHA.
        tap(50f, 30f)
        assertEquals(2, clicks)
        button.validate()
        assertEquals(UiControl.DISABLED_ALPHA, skin.alpha, 0f)
    }

    @Test
    fun textFieldSizeFollowsItsText() {
        val field = TextField(TextStyle(20f))
        // An empty field measures 0 wide, both at the start and after the text is cleared.
        // setMaxWidth caps the four-letter text at the width of one letter.
        assertEquals(0f, field.width, 0f)
        field.text = "a"
        val one = field.width
        field.text = "aaaa"
        assertTrue(field.width > one && one > 0f)
        field.setMaxWidth(one)
        assertEquals(one, field.width, 0f)
        field.text = ""
        assertEquals(0f, field.width, 0f)
    }

    @Test
    fun arrowKeysMoveTheFocusToTheNextControlAndEnterClicksIt() {
        // Three 40-wide buttons sit at x 10, 70 and 130. The middle one is disabled, so the focus
        // manager has to skip it.
        val buttons = List(3) { i -> Button().apply { setSize(40f, 40f); x = 10f + 60f * i; y = 10f; setFocusable(true) } }
        buttons.forEach { stage.addChild(it) }
        buttons[1].setDisabled(true)
        var clicked = -1
        buttons.forEachIndexed { i, b -> b.onClick.add { clicked = i } }
        val focus = stage.uiManager.getFocusManager()

        // With nothing focused yet, the first DPAD_RIGHT focuses the first button. The second
        // moves past the disabled middle one to the third, and ENTER then clicks the focused
        // button.
        focus.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(buttons[0].isFocused)
        focus.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue("the disabled one is passed over", buttons[2].isFocused && !buttons[0].isFocused)
        focus.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_ENTER))
        assertEquals(2, clicked)
    }

    @Test
    fun theThemeStylesEachControlAddedToTheStageByClassAndName() {
        val theme = UiStyle(stage.uiManager)
        // The class rule gives every Button a SolidRect skin. The named rule applies only to a
        // Button named "wide". A plain UiControl matches neither rule and keeps a null skin.
        theme.addControlInit(object : UiStyle.ControlInit() {
            override fun initControl(control: UiControl) = control.setDefaultSkin(SolidRect())
        }, Button::class)
        theme.addNamedControlInit(object : UiStyle.ControlInit() {
            override fun initControl(control: UiControl) = (control as Button).setMinWidth(80f)
        }, Button::class, "wide")
        stage.uiManager.setTheme(theme)

        val plain = Button()
        // The name is set inside apply, before addChild, so it is already in place when the theme
        // styles the control as it joins the stage.
        val wide = Button().apply { name = "wide" }
        val other = UiControl()
        listOf(plain, wide, other).forEach { stage.addChild(it) }

        assertTrue(plain.defaultSkin is SolidRect && wide.defaultSkin is SolidRect)
        assertEquals(null, other.defaultSkin)
        wide.validate()
        plain.validate()
        assertEquals(80f, wide.width, 0f)
        // The minimum width set by the named rule makes wide 80 after validation. plain got only
        // the skin and keeps its zero width.
        assertEquals(0f, plain.width, 0f)
    }

    /**
     * Wraps a blank square ARGB_8888 bitmap of the given side in a texture region that covers the
     * whole bitmap.
     */
    private fun bitmap(size: Float) = TextureBitmap(
        TextureRegion(BitmapTexture.fromBitmap(stage.renderer.textureManager, Bitmap.createBitmap(size.toInt(), size.toInt(), Bitmap.Config.ARGB_8888)), FloatRect(0f, 0f, size, size))
    )

    @Test
    fun themedIconTakesThePaletteColoursCentredAndFollowsTheScheme() {
        val theme = UiStyle(stage.uiManager)
        // Each palette entry takes two values. The assertions show the first is used by default
        // and the second after setDark(true).
        theme.getPalette().set("backgroundColor", 0x112233, 0x445566)
        theme.getPalette().set("backgroundAlpha", 0.5f, 0.8f)
        theme.getPalette().set("color", 0xabcdef, 0x123456)
        theme.getPalette().set("alpha", 1f, 0.9f)
        stage.uiManager.setTheme(theme)
        val icon = ThemedIcon()
        icon.backgroundImage = bitmap(24f)
        icon.foregroundImage = bitmap(12f)
        stage.addChild(icon)

        assertEquals(24f, icon.width, 0f)
        // The 12-pixel foreground is centred on the 24-pixel background: (24 - 12) / 2 = 6 on both
        // axes.
        assertEquals(listOf(6f, 6f), listOf(icon.foregroundImage.x, icon.foregroundImage.y))
        assertEquals(listOf(0x112233, 0xabcdef), listOf(icon.backgroundImage.color, icon.foregroundImage.color))
        assertEquals(0.5f, icon.backgroundImage.alpha, 0f)
        stage.uiManager.setDark(true)
        assertEquals(listOf(0x445566, 0x123456), listOf(icon.backgroundImage.color, icon.foregroundImage.color))
        assertEquals(0.9f, icon.foregroundImage.alpha, 0f)
    }

    @Test
    fun dayTileSkinAsAControlsSkinFillsItWithBothLayersAndShowsThePressOnBoth() {
        val front = PaletteSkin(SolidRect())
        val back = PaletteSkin(SolidRect())
        front.setColorValue(0x808080)
        back.setColorValue(0x808080)
        val control = Button()
        // DayTileSkin takes the front and back PaletteSkins. Both start grey, so a changed
        // shownColor on either one shows the press reached it.
        control.setDefaultSkin(DayTileSkin(front, back))
        control.setSize(60f, 80f)
        stage.addChild(control)
        control.validate()
        assertEquals(listOf(60f, 80f, 60f, 80f), listOf(front.width, front.height, back.width, back.height))

        // 30,40 is the middle of the 60 by 80 control at the origin, so this DOWN presses it.
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 30f, 40f), 0L)
        control.validate()
        assertTrue(front.shownColor != 0x808080 && back.shownColor != 0x808080)
    }
}
