/*
 * Builds the weather screen's UI style by registering, in its init block, one initializer per
 * control class, and for some classes one per class plus name. Each initializer casts the control
 * it is given to the type it expects and then sets skins, padding, sizes, fonts and atlas textures
 * on it. Most backgrounds are a PaletteSkin wrapped around a NineSlice of the day front texture
 * and take their alpha and color from palette key names; a few use fixed numbers instead. Sizes
 * are base values multiplied by getScale(), some truncated or floored to whole pixels. Several
 * sizes also switch between compact and full layouts through FeatureCheck.isCompact().
 */
package app.photo.landscape

import core.DevFlags
import app.util.FeatureCheck
import locale.FeatureFlags
import app.hud.LiveWidget
import app.hud.ReportWeatherButton
import rs.lib.mp.ui.Panel as SkinnedPanel
import app.hud.ThemedIcon
import app.hud.TopTabBar
import monitor.NanoMonitorView
import rs.lib.mp.gl.display.NineSlice
import rs.lib.mp.gl.ui.PaletteSkin
import rs.lib.mp.gl.ui.Button as UiButton
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiStyle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.PointerSkin
import rs.lib.mp.ui.SkinnedControl
import rs.lib.mp.ui.Tooltip
import text.TextFormats
import theme.BaseStyle
import weather.WeatherStateView
import yo.lib.mp.gl.core.CoreStage
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.weather.WeatherStatePanel

/**
 * Every initializer below casts its control without checking it first. If a class is registered
 * against an initializer whose cast it cannot satisfy, a ClassCastException is thrown when that
 * initializer runs.
 */
class WeatherStyle(uiManager: UiManager) : BaseStyle(uiManager) {
    init {
        // ReportWeatherButton gets only the plain button setup from BaseStyle, with nothing added
        // by this style.
        addControlInit(BaseStyle.ButtonInit(), ReportWeatherButton::class)
        // NanoMonitorView goes through MediumFontStyleControlInit, which casts to UiButton, so it
        // must be a button type.
        addControlInit(MediumFontStyleControlInit(), NanoMonitorView::class)
        // A named registration pairs a class with a name, so these button initializers target
        // UiButton instances by name ("game-button", "alarm-prompt-button" and so on) rather than
        // every UiButton.
        addNamedControlInit(this.GameButtonInit(), UiButton::class, "game-button")
        addNamedControlInit(this.AlarmPromptButtonInit(), UiButton::class, "alarm-prompt-button")
        addNamedControlInit(this.LiveButtonInit(), UiButton::class, "yo-live-button")
        addNamedControlInit(this.TvButtonInit(), UiButton::class, "tv-button")
        addNamedControlInit(this.CloseButtonInit(), UiButton::class, "close-button")
        addControlInit(this.TooltipInit(), Tooltip::class)
        // SkinnedControl is registered twice. Here it gets a SolidRect default skin plus the
        // focused skin, and below DefaultSkinOnlyInit gives it a palette background skin with no
        // focused skin.
        addControlInit(this.DefaultSkinInit(), SkinnedControl::class)
        addControlInit(this.TimeLabelInit(), TimeLabel::class)
        addControlInit(this.TimeIndicatorInit(), TimeIndicator::class)
        addControlInit(this.InspectorFolderInit(), InspectorFolder::class)
        addControlInit(this.TemperatureIndicatorInit(), TemperatureIndicator::class)
        addControlInit(this.PhoneInspectorInit(), PhoneInspector::class)
        // The "background" variant repeats the plain PhoneInspector font setup and also attaches a
        // nine-slice skin; the ClassicInspector pair below follows the same pattern.
        addNamedControlInit(this.PhoneInspectorBackgroundInit(), PhoneInspector::class, "background")
        addControlInit(this.ClassicInspectorInit(), ClassicInspector::class)
        addNamedControlInit(this.ClassicInspectorBackgroundInit(), ClassicInspector::class, "background")
        addControlInit(this.CrumbBarInit(), CrumbBar::class)
        addControlInit(this.WeatherIconInit(), ThemedIcon::class)
        addControlInit(this.WeatherStateInit(), WeatherStateView::class)
        addControlInit(this.TimeBarInit(), TimeBar::class)
        addControlInit(this.ForecastPanelInit(), ForecastPanel::class)
        addControlInit(this.DayTileInit(), DayTile::class)
        addControlInit(this.DayTileSeparatorInit(), DayTileSeparator::class)
        addControlInit(this.DefaultSkinOnlyInit(), SkinnedControl::class)
        // WeatherStatePanel is also registered below with WeatherPanelSkinInit. Both initializers
        // set a default skin built by createBackgroundSkin, so either one yields the same kind of
        // background.
        addControlInit(this.WeatherStatePanelInit(), WeatherStatePanel::class)
        // WeatherPanelSkinInit casts to SkinnedPanel, so LiveWidget and WeatherStatePanel must
        // both be SkinnedPanel types.
        addControlInit(this.WeatherPanelSkinInit(), LiveWidget::class)
        addControlInit(this.WeatherPanelSkinInit(), WeatherStatePanel::class)
        // TopTabBar gets its tab skin ids, its nine-slice default skin and the shared focused skin
        // from WeatherSkinInit.
        addControlInit(this.WeatherSkinInit(), TopTabBar::class)
    }

    /**
     * Builds a new PaletteSkin on every call, so each control that asks for one gets its own
     * instance and no skin object is shared. Alpha and color are given as palette names, with a
     * separate set of names for the dark variant, so the look comes from the palette rather than
     * from fixed numbers.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = NineSlice(this.getDayTextureFront())
        val o = PaletteSkin(skin)
        o.setAlphaName("backgroundAlpha")
        o.setColorName("backgroundColor")
        o.setDarkAlphaName("darkBackgroundAlpha")
        o.setDarkColorName("darkBackgroundColor")
        return o
    }

    /**
     * Runs the base button setup first and then replaces its font with the small font style. The
     * order matters, because the super call would otherwise leave its own font in place.
     */
    private inner class MediumFontStyleControlInit : BaseStyle.ButtonInit() {
        override fun initControl(control: UiControl) {
            super.initControl(control)
            (control as UiButton).setFontStyle(this@WeatherStyle.getSmallFontStyle())
        }
    }

    /**
     * Sets the tab bar's default and selected skin ids to "alpha" and "color", then adds a
     * palette-named nine-slice default skin and the shared focused skin. The skin body matches
     * createBackgroundSkin but is built inline so it can also be named "skin".
     */
    private inner class WeatherSkinInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val tabBar = control as TopTabBar
            tabBar.setDefaultSkinId("alpha")
            tabBar.setSelectedSkinId("color")
            val skin = NineSlice(this@WeatherStyle.getDayTextureFront())
            val o = PaletteSkin(skin)
            o.name = "skin"
            o.setAlphaName("backgroundAlpha")
            o.setColorName("backgroundColor")
            o.setDarkAlphaName("darkBackgroundAlpha")
            o.setDarkColorName("darkBackgroundColor")
            tabBar.setDefaultSkin(o)
            tabBar.setFocusedSkin(this@WeatherStyle.getFocusedSkin())
        }
    }

    /**
     * Applies the live button texture and then equal padding of 8 times scale on all four sides,
     * which is 16 at scale 2. The skin uses fixed values (alpha 0.4, or 0.8 in dark, and the same
     * color number in both) instead of palette names, so it does not follow the palette.
     */
    private inner class AlarmPromptButtonInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val button = control as UiButton
            this@WeatherStyle.applyLiveButtonTexture(button)
            val baseWidth = 8f
            val paddingX = this@WeatherStyle.getScale() * baseWidth
            val paddingY = baseWidth * this@WeatherStyle.getScale()
            button.setPaddingLeft(paddingX)
            button.setPaddingRight(paddingX)
            button.setPaddingTop(paddingY)
            button.setPaddingBottom(paddingY)
            val nineSlice = NineSlice(this@WeatherStyle.getDayTextureFront())
            val skin = PaletteSkin(nineSlice)
            skin.name = "skin"
            skin.setAlphaValue(0.4f)
            skin.setColorValue(2236962)
            skin.setDarkAlphaValue(0.8f)
            skin.setDarkColorValue(2236962)
            button.setDefaultSkin(skin)
        }
    }

    /**
     * Gives the button a minimum touch height of 60 times scale, vertical padding of 8 times scale
     * and horizontal padding of 16 times scale. At scale 2 these are 120, 16 and 32.
     */
    private inner class GameButtonInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val button = control as UiButton
            this@WeatherStyle.applyLiveButtonTexture(button)
            val dpi = this@WeatherStyle.getScale()
            val height = 60 * dpi
            button.minTouchHeight = height
            var y = 8f
            y *= this@WeatherStyle.getScale()
            button.setPaddingTop(y)
            button.setPaddingBottom(y)
            var x = 16f
            x *= this@WeatherStyle.getScale()
            button.setPaddingLeft(x)
            button.setPaddingRight(x)
            // The content alpha and color keys are cleared rather than set to palette names. The
            // text format created next supplies an explicit color and full alpha in their place.
            button.setContentAlphaKey(null as String?)
            button.setContentColorKey(null as String?)
            val textFormat = TextFormats.fromFontStyle(this@WeatherStyle.getMediumFontStyle())
            textFormat.setColor(16777215)
            textFormat.setAlpha(1f)
            button.setTextFormat(textFormat)
            val displayObject = NineSlice(this@WeatherStyle.getDayTextureFront())
            val skin = PaletteSkin(displayObject)
            skin.name = "skin"
            // Fixed skin values: alpha 0.8 normally and 0.6 in dark mode, with the same color
            // number for both.
            skin.setAlphaValue(0.8f)
            skin.setColorValue(1130351)
            skin.setDarkColorValue(1130351)
            skin.setDarkAlphaValue(0.6f)
            button.setDefaultSkin(skin)
        }
    }

    /**
     * Builds a focusable button with a texture skin that is mirrored in right-to-left layouts, a
     * focused skin tinted by the palette's focusColor, padding and minimum sizes that depend on
     * the layout, and a rewind icon whose position depends on text direction.
     */
    private inner class LiveButtonInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val button = control as UiButton
            button.supportsRtl = true
            val uiAtlas = CoreStage.getThreadInstance().uiAtlas
            val displayObject: DisplayObject = TextureBitmap(this@WeatherStyle.getLiveButtonTexture())
            // Right-to-left layouts get a mirrored skin
            if (FeatureFlags.isRtl) {
                displayObject.setScaleX(-1f)
            }
            val skin = PaletteSkin(displayObject)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setDarkAlphaName("darkBackgroundAlpha")
            skin.setDarkColorName("darkBackgroundColor")
            // The content reads the "alpha" and "color" palette keys, so its tint follows the
            // palette, unlike the game button's.
            button.setContentAlphaKey("alpha")
            button.setContentColorKey("color")
            // This replaces the name "skin" assigned a few lines above. The default skin ends up
            // named "liveButton upSkin", while the focused skin keeps the name "skin".
            skin.name = "liveButton upSkin"
            button.setDefaultSkin(skin)
            // A separate bitmap, mirrored the same way, backs the focused skin, so the default and
            // focused skins do not share one display object.
            val focusedImage: DisplayObject = TextureBitmap(this@WeatherStyle.getLiveButtonTexture())
            if (FeatureFlags.isRtl) {
                focusedImage.setScaleX(-1f)
            }
            val focusedSkin = PaletteSkin(focusedImage)
            focusedSkin.name = "skin"
            focusedSkin.setAlphaValue(1f)
            focusedSkin.setColorName("focusColor")
            focusedSkin.setDarkAlphaValue(1.0f)
            button.setFocusedSkin(focusedSkin)
            button.setFocusable(true)
            val iconOffset = 12f
            // The gap is 12 times scale truncated to an integer, for example 18 at scale 1.5.
            button.setGap((this@WeatherStyle.getScale() * iconOffset).toInt())

            val defaultOffsetLeft: Float
            val defaultOffsetRight: Float

            // Compact layouts get zero top and bottom padding and untruncated side offsets of 5
            // and 8 times scale. Full layouts get 10 and 20 times scale truncated to whole pixels;
            // at scale 1.33 that gives 13 for top and bottom and 26 for each side.
            if (FeatureCheck.isCompact()) {
                val defaultOffset = 0.0F
                button.setPaddingTop(this@WeatherStyle.getScale() * defaultOffset)
                button.setPaddingBottom(defaultOffset * this@WeatherStyle.getScale())
                defaultOffsetLeft = 5 * this@WeatherStyle.getScale()
                defaultOffsetRight = 8 * this@WeatherStyle.getScale()
            } else {
                val defaultOffset = 10f
                button.setPaddingTop((this@WeatherStyle.getScale() * defaultOffset).toInt().toFloat())
                button.setPaddingBottom((defaultOffset * this@WeatherStyle.getScale()).toInt().toFloat())
                val sideOffset = 20f
                defaultOffsetLeft = (this@WeatherStyle.getScale() * sideOffset).toInt().toFloat()
                defaultOffsetRight = (sideOffset * this@WeatherStyle.getScale()).toInt().toFloat()
            }

            // In right-to-left layouts the two offsets swap sides. For example, compact at scale 2
            // gives 10 on the left and 16 on the right in left-to-right, and 16 on the left and 10
            // on the right in right-to-left.
            val w = (if (FeatureFlags.isRtl) defaultOffsetRight else defaultOffsetLeft).toInt().toFloat()
            button.setPaddingLeft(w)
            button.setPaddingRight((if (FeatureFlags.isRtl) defaultOffsetLeft else defaultOffsetRight).toInt().toFloat())

            // text format
            val format = TextFormats.fromFontStyle(this@WeatherStyle.getMediumFontStyle())
            button.setTextFormat(format)

            // The minimum sizes are truncated but the touch sizes below are not. At scale 1.33 the
            // minimum width is 93 (from 93.1) and the minimum height 46 (from 46.55), while the
            // touch width stays 39.9.
            button.setMinWidth((70 * this@WeatherStyle.getScale()).toInt().toFloat())
            button.setMinHeight((35 * this@WeatherStyle.getScale()).toInt().toFloat())

            button.minTouchWidth = 30 * this@WeatherStyle.getScale()
            button.minTouchHeight = 75 * this@WeatherStyle.getScale()
            val icon = TextureBitmap(uiAtlas.getRegion("live-rewind"))
            button.setIcon(icon)

            // In right-to-left layouts the icon is flipped and its pivot moves by +12 times scale;
            // otherwise the pivot moves by -5 times scale. At scale 2 these shifts are +24 and -10
            // from the pivot the icon already had.
            if (FeatureFlags.isRtl) {
                icon.setScaleX(-1f)
                icon.setPivotX(icon.getPivotX() + iconOffset * this@WeatherStyle.getScale())
            } else {
                icon.setPivotX(icon.getPivotX() - 5 * this@WeatherStyle.getScale())
            }

            // The icon gets one tint in its normal state and a different one when the button is
            // focused.
            button.setIconColor(16777215)
            button.setFocusedIconColor(0)
        }
    }

    /**
     * Makes a square, focusable button with padding of 4 times scale on every side and a minimum
     * width and height of 53 times scale, which is 106 at scale 2. It uses the palette background
     * skin and the shared focused skin.
     */
    private inner class TvButtonInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val button = control as UiButton
            this@WeatherStyle.applyLiveButtonTexture(button)
            val scale = this@WeatherStyle.getScale()
            val padding = 4 * scale
            button.setPaddingTop(padding)
            button.setPaddingBottom(padding)
            button.setPaddingLeft(padding)
            button.setPaddingRight(padding)
            val edgeLen = 53 * scale
            button.setMinWidth(edgeLen)
            button.setMinHeight(edgeLen)
            button.setFontStyle(this@WeatherStyle.getMediumFontStyle())
            button.setDefaultSkin(this@WeatherStyle.createBackgroundSkin())
            button.setFocusedSkin(this@WeatherStyle.getFocusedSkin())
            button.setFocusable(true)
        }
    }

    /**
     * The second SkinnedControl initializer. It sets only the palette background skin and leaves
     * the focused skin alone.
     */
    private inner class DefaultSkinOnlyInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val skinnedControl = control as SkinnedControl
            val skin = this@WeatherStyle.createBackgroundSkin()
            skinnedControl.setDefaultSkin(skin)
        }
    }

    /**
     * Passes the atlas region "small-circle" straight into PaletteSkin and sets only the normal
     * alpha and color names, with no dark names. The icon is the "small-close-icon" region, and no
     * padding or size is set here.
     */
    private inner class CloseButtonInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val button = control as UiButton
            val circle = CoreStage.getThreadInstance().uiAtlas.getRegion("small-circle")
            val skin = PaletteSkin(circle)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            button.setDefaultSkin(skin)
            button.setContentAlphaKey("alpha")
            button.setContentColorKey("color")
            val closeIcon = CoreStage.getThreadInstance().uiAtlas.getRegion("small-close-icon")
            button.setIcon(closeIcon)
        }
    }

    /**
     * The pointer's pivot is placed at half the bitmap's width, so the pointer is positioned by
     * its horizontal center. The background color is looked up as "highlightColor" from the
     * palette once, when this initializer runs.
     */
    private inner class TooltipInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val tooltip = control as Tooltip
            val arrow = CoreStage.getThreadInstance().uiAtlas.getRegion("tooltip-pointer")
            val bitmap = TextureBitmap(arrow)
            bitmap.setPivotX(bitmap.width / 2.0f)
            val skin = PointerSkin(bitmap)
            tooltip.setPointer(skin)
            val palette = this@WeatherStyle.getPalette()
            val highlightColor = palette.getColor("highlightColor")
            tooltip.setFontStyle(this@WeatherStyle.getSmallFontStyle())
            tooltip.setBackgroundColor(highlightColor)
        }
    }

    /**
     * The default skin is a new SolidRect from createDefaultShape, using the companion's
     * background color and panel alpha, and the focused skin comes from getFocusedSkin.
     */
    private inner class DefaultSkinInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val ui = control as SkinnedControl
            ui.setDefaultSkin(this@WeatherStyle.createDefaultShape())
            ui.setFocusedSkin(this@WeatherStyle.getFocusedSkin())
        }
    }

    /**
     * Has an empty body, so TimeLabel controls receive no settings from this style.
     */
    private inner class TimeLabelInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
        }
    }

    /**
     * Sets the palette background skin as the default and clears the transparent skin by passing
     * null.
     */
    private inner class TimeIndicatorInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val indicator = control as TimeIndicator
            indicator.setDefaultSkin(this@WeatherStyle.createBackgroundSkin())
            indicator.setTransparentSkin(null)
        }
    }

    /**
     * Builds the same palette-named nine-slice as createBackgroundSkin, plus the name "skin", and
     * attaches it through setSkin rather than setDefaultSkin.
     */
    private inner class InspectorFolderInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val folder = control as InspectorFolder
            val nineSlice = NineSlice(this@WeatherStyle.getDayTextureFront())
            val skin = PaletteSkin(nineSlice)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setDarkAlphaName("darkBackgroundAlpha")
            skin.setDarkColorName("darkBackgroundColor")
            folder.setSkin(skin)
        }
    }

    /**
     * Scaled size is 140 by 45 times scale, enlarged by 1.4 outside compact layouts. At scale 2 in
     * a full layout that is 392 by 126. The touch area adds 40 times scale to each dimension,
     * giving 472 by 206.
     */
    private inner class TemperatureIndicatorInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val indicator = control as TemperatureIndicator
            var width = 140 * this@WeatherStyle.getScale()
            var height = 45 * this@WeatherStyle.getScale()
            if (!FeatureCheck.isCompact()) {
                width *= 1.4F
                height *= 1.4F
            }

            indicator.setSize(width, height)
            val touchMargin = 40f
            indicator.minTouchHeight = height + this@WeatherStyle.getScale() * touchMargin
            indicator.minTouchWidth = width + touchMargin * this@WeatherStyle.getScale()
            indicator.setFontStyle(this@WeatherStyle.getTemperatureFontStyle())
        }
    }

    /**
     * Uses the small font for both the main and the small font style, and sets the font color to
     * the companion's whiteColor.
     */
    private inner class PhoneInspectorInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.setFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setSmallFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setTemperatureFontStyle(this@WeatherStyle.getTemperatureFontStyle())
            inspector.setWindFontStyle(this@WeatherStyle.getWindFontStyle())
            inspector.setFontColor(getWhiteColor())
        }
    }

    /**
     * The background skin sets only the normal palette names and no dark names, so it has no
     * dark-specific alpha or color of its own.
     */
    private inner class PhoneInspectorBackgroundInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.setFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setSmallFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setTemperatureFontStyle(this@WeatherStyle.getTemperatureFontStyle())
            inspector.setWindFontStyle(this@WeatherStyle.getWindFontStyle())
            inspector.setFontColor(getWhiteColor())
            val displayObject = NineSlice(this@WeatherStyle.getDayTextureFront())
            val skin = PaletteSkin(displayObject)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * The classic inspector uses the medium font as its main font and sets neither a wind font nor
     * a font color, unlike the phone inspector.
     */
    private inner class ClassicInspectorInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.setFontStyle(this@WeatherStyle.getMediumFontStyle())
            inspector.setSmallFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setTemperatureFontStyle(this@WeatherStyle.getTemperatureFontStyle())
        }
    }

    private inner class ClassicInspectorBackgroundInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.setFontStyle(this@WeatherStyle.getMediumFontStyle())
            inspector.setSmallFontStyle(this@WeatherStyle.getSmallFontStyle())
            inspector.setTemperatureFontStyle(this@WeatherStyle.getTemperatureFontStyle())
            val displayObject = NineSlice(this@WeatherStyle.getDayTextureFront())
            val skin = PaletteSkin(displayObject)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    /**
     * Uses requireRegion instead of the getRegion used elsewhere in this file, to load the
     * selected and the normal crumb textures.
     */
    private inner class CrumbBarInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val bar = control as CrumbBar
            val uiAtlas = CoreStage.getThreadInstance().uiAtlas
            val crumbSelected = uiAtlas.requireRegion("android-crumb-selected")
            bar.setSelectedCrumbTexture(crumbSelected)
            val crumb = uiAtlas.requireRegion("android-crumb")
            bar.setCrumbTexture(crumb)
        }
    }

    /**
     * Both images are fresh bitmaps from atlas regions: a circle container behind and a refresh
     * glyph in front.
     */
    private inner class WeatherIconInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val weatherIcon = control as ThemedIcon
            val uiAtlas = CoreStage.getThreadInstance().uiAtlas
            weatherIcon.backgroundImage = TextureBitmap(uiAtlas.getRegion("ic_circle_container_24dp"))
            weatherIcon.foregroundImage = TextureBitmap(uiAtlas.getRegion("ic_refresh_white_24dp"))
        }
    }

    /**
     * Only the font style is set; the state view receives the small font.
     */
    private inner class WeatherStateInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val state = control as WeatherStateView
            state.fontStyle = this@WeatherStyle.getSmallFontStyle()
        }
    }

    /**
     * Creates three skins (today, tomorrow and a separator), sizes the bar and its time and
     * temperature layers for compact or full layouts, and attaches stripe and cursor bitmaps.
     */
    private inner class TimeBarInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val bar = control as TimeBar
            val todayImage = NineSlice(this@WeatherStyle.getDayTextureFront())
            // Only today's nine-slice is flattened along its right corners and right edge;
            // tomorrow's nine-slice is left as it comes.
            todayImage.flattenTopRight()
            todayImage.flattenBottomRight()
            todayImage.flattenRight()
            val todaySkin = PaletteSkin(todayImage)
            todaySkin.name = "skin"
            todaySkin.setAlphaName("backgroundAlpha")
            todaySkin.setColorName("backgroundColor")
            bar.setTodaySkin(todaySkin)
            val tomorrowImage = NineSlice(this@WeatherStyle.getDayTextureFront())
            val tomorrowSkin = PaletteSkin(tomorrowImage)
            tomorrowSkin.name = "skin"
            tomorrowSkin.setAlphaName("backgroundAlpha")
            tomorrowSkin.setColorName("backgroundColor")
            bar.setTomorrowSkin(tomorrowSkin)
            // The separator maps the palette's dark background names onto its normal alpha and
            // color.
            val separatorShape = SolidRect()
            val separatorSkin = PaletteSkin(separatorShape)
            separatorSkin.name = "skin"
            separatorSkin.setAlphaName("darkBackgroundAlpha")
            separatorSkin.setColorName("darkBackgroundColor")
            bar.setSeparatorSkin(separatorSkin)
            // Values are floored to whole pixels. At scale 1.5 the compact values are a height of
            // 96, a side margin of 37 (from 37.5) and a gap of 6. A full layout changes these to a
            // height of 127 (from 127.5) and a side margin of 60.
            var height = Math.floor((64 * this@WeatherStyle.getScale()).toDouble()).toFloat()
            bar.sideMargin = Math.floor((25 * this@WeatherStyle.getScale()).toDouble()).toFloat()
            val gap = 4f
            bar.gap = Math.floor((this@WeatherStyle.getScale() * gap).toDouble()).toFloat()
            if (!FeatureCheck.isCompact()) {
                height = Math.floor((85 * this@WeatherStyle.getScale()).toDouble()).toFloat()
                bar.sideMargin = Math.floor((40 * this@WeatherStyle.getScale()).toDouble()).toFloat()
                // The gap is recomputed here with the same factors, so it ends up the same in both
                // layouts.
                bar.gap = Math.floor((gap * this@WeatherStyle.getScale()).toDouble()).toFloat()
            }

            bar.setHeight(height)
            val stripe = TextureBitmap(this@WeatherStyle.getStripeTexture())
            stripe.name = "timeStripe"
            bar.getTimeLayer().setStripe(stripe)
            val layerHeight = 24.0F
            val scaledLayerHeight = this@WeatherStyle.getScale() * layerHeight
            // The time layer is 15 times scale in compact layouts and 24 times scale otherwise,
            // which at scale 1.5 is 22.5 or 36, with no rounding.
            val timeLayerHeight =
                if (FeatureCheck.isCompact()) 15 * this@WeatherStyle.getScale() else scaledLayerHeight

            bar.getTimeLayer().setHeight(timeLayerHeight)
            val cursor = bar.getCursor()
            cursor.setBody(TextureBitmap(this@WeatherStyle.getCursorBody()))
            cursor.setShadow(TextureBitmap(this@WeatherStyle.getCursorShadow()))
            // The dot uses the cursor body texture again, in a separate bitmap.
            cursor.setDot(TextureBitmap(this@WeatherStyle.getCursorBody()))
            cursor.setGlow(TextureBitmap(this@WeatherStyle.getCursorGlow()))
            val temperatureLayer = bar.getTemperatureLayer()
            temperatureLayer.fontStyle = this@WeatherStyle.getMediumFontStyle()
            val temperatureHeight = layerHeight * this@WeatherStyle.getScale()
            // The temperature layer is 21.5 times scale in compact layouts and 24 times scale
            // otherwise, which at scale 1.5 is 32.25 or 36.
            temperatureLayer.setHeight(
                if (FeatureCheck.isCompact()) 21.5F * this@WeatherStyle.getScale() else temperatureHeight
            )
            bar.getTimeLayer().fontStyle = this@WeatherStyle.getTimeFontStyle()
        }
    }

    /**
     * The background color and alpha come from the companion's fixed numbers, not palette names,
     * so this panel does not follow palette changes.
     */
    private inner class ForecastPanelInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val panel = control as ForecastPanel
            panel.background = getTextColor()
            panel.backgroundAlpha = getPanelAlpha()
        }
    }

    private inner class WeatherStatePanelInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val panel = control as WeatherStatePanel
            val skin = this@WeatherStyle.createBackgroundSkin()
            panel.setDefaultSkin(skin)
        }
    }

    /**
     * Casts to SkinnedPanel, so every class registered with this initializer, currently LiveWidget
     * and WeatherStatePanel, must be a SkinnedPanel.
     */
    private inner class WeatherPanelSkinInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val panel = control as SkinnedPanel
            val skin = this@WeatherStyle.createBackgroundSkin()
            panel.setDefaultSkin(skin)
        }
    }

    /**
     * The selected skin pairs a front nine-slice from the focus texture, which uses the normal
     * background names in both light and dark, with a back nine-slice that uses the dark
     * background names in both.
     */
    private inner class DayTileInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val tile = control as DayTile
            tile.setDefaultSkin(this@WeatherStyle.getTileSkin())
            val nineSlice0 = NineSlice(this@WeatherStyle.getDayTextureFrontFocus())
            val skin0 = PaletteSkin(nineSlice0)
            skin0.name = "front"
            skin0.setAlphaName("backgroundAlpha")
            skin0.setColorName("backgroundColor")
            skin0.setDarkAlphaName("backgroundAlpha")
            skin0.setDarkColorName("backgroundColor")
            val nineSlice1 = NineSlice(this@WeatherStyle.getDayTextureBack())
            val skin1 = PaletteSkin(nineSlice1)
            skin1.name = "back"
            skin1.setAlphaName("darkBackgroundAlpha")
            skin1.setColorName("darkBackgroundColor")
            skin1.setDarkAlphaName("darkBackgroundAlpha")
            skin1.setDarkColorName("darkBackgroundColor")
            val selected = DayTileSkin(skin0, skin1)
            selected.name = "skin"
            tile.setSelectedSkin(selected)

            // Focused skins and the focused color are set only while DevFlags.focusDisabled is
            // false. Otherwise the tile keeps whatever focused skin and color it already had.
            if (!DevFlags.focusDisabled) {
                val nineSlice00 = NineSlice(this@WeatherStyle.getDayTextureFrontFocus())
                val skin00 = PaletteSkin(nineSlice00)
                skin00.name = "frontFocusedSkin"
                // The front focused skin uses fixed full alpha and the palette's focusColor, while
                // the back keeps the dark background names.
                skin00.setAlphaValue(1.0F)
                skin00.setColorName("focusColor")
                skin00.setDarkAlphaValue(1.0F)
                val nineSlice10 = NineSlice(this@WeatherStyle.getDayTextureBack())
                val skin10 = PaletteSkin(nineSlice10)
                skin10.name = "backFocusedSkin"
                skin10.setAlphaName("darkBackgroundAlpha")
                skin10.setColorName("darkBackgroundColor")
                val focusedSkin = DayTileSkin(skin00, skin10)
                focusedSkin.name = "skin"
                tile.setFocusedSkin(focusedSkin)
                tile.focusedColor = 16777215
            }

            // Fonts are assigned whether or not focus is enabled.
            tile.smallFontStyle = this@WeatherStyle.getSmallFontStyle()
            tile.mediumFontStyle = this@WeatherStyle.getMediumFontStyle()
        }
    }

    /**
     * The default skin comes from getTileSkin, and the selected skin is a new SolidRect created by
     * createFocusedShape.
     */
    private inner class DayTileSeparatorInit : UiStyle.ControlInit() {
        override fun initControl(control: UiControl) {
            val separator = control as DayTileSeparator
            val skin = this@WeatherStyle.getTileSkin()
            separator.setDefaultSkin(skin)
            separator.selectedSkin = this@WeatherStyle.createFocusedShape()
        }
    }

    // Shared panel colors and alpha
    companion object {
        /**
         * These are private and never reassigned in this class, so in practice they act as
         * constants. textColor and backgroundColor hold the same number.
         */
        private var panelAlpha = 0.55F
        private var textColor = 8224125
        private var backgroundColor = 8224125
        private var whiteColor = 16777215

        fun getTextColor(): Int {
            return textColor
        }

        fun getWhiteColor(): Int {
            return whiteColor
        }

        fun getPanelAlpha(): Float {
            return panelAlpha
        }
    }

    /**
     * Returns a new SolidRect on each call, colored with the companion's backgroundColor at
     * panelAlpha.
     */
    private fun createDefaultShape(): SolidRect {
        var shape = SolidRect()
        shape.setColor(backgroundColor)
        shape.setAlpha(panelAlpha)
        return shape
    }

    /**
     * Builds exactly the same rectangle as createDefaultShape but returns it typed as
     * DisplayObjectContainer, which compiles only because SolidRect is assignable to that type.
     */
    private fun createFocusedShape(): DisplayObjectContainer {
        var shape = SolidRect()
        shape.setColor(backgroundColor)
        shape.setAlpha(panelAlpha)
        return shape
    }
}
