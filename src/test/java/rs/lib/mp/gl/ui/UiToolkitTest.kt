package rs.lib.mp.gl.ui

import android.view.KeyEvent as AndroidKeyEvent
import app.display.TextField
import app.display.TextStyle
import app.geometry2.ButtonStyleBuilder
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
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.ui.Layout

@RunWith(RobolectricTestRunner::class)
class UiToolkitTest {
    private class TestStage(renderer: Renderer) : GlStage(renderer) {
        override fun doCreateFontManager() = FontManager()
    }

    private lateinit var stage: GlStage

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val renderer = Renderer("test")
        stage = TestStage(renderer)
        renderer.setStage(stage)
        renderer.setSize(300, 300)
    }

    private fun control(w: Float, h: Float) = UiControl().apply { setSize(w, h) }

    private fun tap(x: Float, y: Float, upX: Float = x, upY: Float = y) {
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, x, y), 0L)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, upX, upY), 0L)
    }

    @Test
    fun rowLayoutPlacesChildrenAGapApartAlignedAndGrowsToHoldThem() {
        val layout = ButtonStyleBuilder()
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
        row.validate()

        assertEquals(listOf(2f, 17f, 42f), listOf(a.x, b.x, c.x))
        assertEquals(listOf(12f, 2f, 14f), listOf(a.y, b.y, c.y))
        assertEquals(49f, row.width, 0f)
        assertEquals(34f, row.height, 0f)

        b.setSize(20f, 40f)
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

        tap(50f, 30f)
        assertEquals(1, clicks)
        tap(50f, 30f, 250f, 250f)
        assertEquals("released outside", 1, clicks)
        tap(250f, 250f)
        assertEquals(1, clicks)

        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.DOWN, 50f, 30f), 0L)
        button.validate()
        assertEquals(Button.STATE_PRESSED, button.state)
        assertNotEquals(0x808080, skin.shownColor)
        stage.handleTouchEvent(RsMotionEvent(RsMotionEvent.UP, 50f, 30f), 0L)
        button.validate()
        assertEquals(0x808080, skin.shownColor)
        assertEquals(2, clicks)

        button.setEnabled(false)
        tap(50f, 30f)
        assertEquals(2, clicks)
        button.validate()
        assertEquals(UiControl.DISABLED_ALPHA, skin.alpha, 0f)
    }

    @Test
    fun textFieldSizeFollowsItsText() {
        val field = TextField(TextStyle(20f))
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
        val buttons = List(3) { i -> Button().apply { setSize(40f, 40f); x = 10f + 60f * i; y = 10f; setFocusable(true) } }
        buttons.forEach { stage.addChild(it) }
        buttons[1].setDisabled(true)
        var clicked = -1
        buttons.forEachIndexed { i, b -> b.onClick.add { clicked = i } }
        val focus = stage.uiManager.getFocusManager()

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
        theme.addControlInit(object : UiStyle.ControlInit() {
            override fun initControl(control: UiControl) = control.setDefaultSkin(SolidRect())
        }, Button::class)
        theme.addNamedControlInit(object : UiStyle.ControlInit() {
            override fun initControl(control: UiControl) = (control as Button).setMinWidth(80f)
        }, Button::class, "wide")
        stage.uiManager.setTheme(theme)

        val plain = Button()
        val wide = Button().apply { name = "wide" }
        val other = UiControl()
        listOf(plain, wide, other).forEach { stage.addChild(it) }

        assertTrue(plain.defaultSkin is SolidRect && wide.defaultSkin is SolidRect)
        assertEquals(null, other.defaultSkin)
        wide.validate()
        plain.validate()
        assertEquals(80f, wide.width, 0f)
        assertEquals(0f, plain.width, 0f)
    }
}
