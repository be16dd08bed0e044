/*
 * Base for a swipeable panel of pages. A SwipeController tracks the selected page, an optional
 * skin sits behind a non-scrolling ScrollContainer, and a CrumbBar is layered on top. doInit
 * builds these children, and doStageAdded reads the theme colours, subscribes to scheme changes
 * and attaches the swiper; doStageRemoved undoes the subscription and the attachment. Subclasses
 * supply the time label and temperature field and can react to scheme changes through
 * doSchemeChange.
 */
package yo.lib.gl.ui.inspector

import app.display.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.SwipeController
import rs.lib.mp.gl.ui.UiComponent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.ui.ScrollContainer
import app.geometry.BoxLayout
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.mp.model.location.moment.MomentModel

abstract class Inspector(@JvmField var momentModel: MomentModel) : UiComponent() {
    var textColor: Int = 0xFFFFFF
        private set
    var textAlpha = 0f
        private set
    var onAction = Signal<Any>()
    @JvmField
    var onPageChange = Signal<Any>()
    val crumbBar: CrumbBar by lazy { CrumbBar() }
    val swipeController = SwipeController()
    var isCrumbBarVisible = true
        set(value: Boolean) {
            if (field == value) {
                return
            }
            field = value
            // Attaches or detaches crumbBar directly, whereas doInit only adds it if this flag is
            // true at that moment.
            DisplayUtil.addOrRemoveChild(this, crumbBar, value)

        }
    @JvmField
    var skin: DisplayObjectContainer? = null
    @JvmField
    var allowClip = true
    @JvmField
    protected var isProviderOnFrontPage = false

    protected lateinit var scrolledContainer: ScrollContainer
    @JvmField
    protected var pages = mutableListOf<UiComponent>()
    @JvmField
    protected var helperRect = FloatRect()
    @JvmField
    protected var flowRowCount = 5

    /**
     * Refreshes textColor and textAlpha before calling the subclass hook, so doSchemeChange sees
     * the new values.
     */
    private val onSchemeChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateColor()
            doSchemeChange()
        }
    }

    val selectedPageIndex: Int
        get() {
            return this.swipeController.getSelectedIndex()
        }

    val temperatureTxt: TextField
        get() {
            return doGetTemperatureTxt()
        }

    val timeLabel: TimeLabel
        get() {
            return doGetTimeLabel()
        }

    protected abstract fun doGetTimeLabel(): TimeLabel
    protected abstract fun doGetTemperatureTxt(): TextField

    private fun updateColor() {
        val theme =  requireStage().uiManager
        textColor = theme.getColor("color")
        textAlpha = theme.getFloat("alpha")
    }

    override fun doDispose() {
        // The swipe controller is disposed only when doInit has run.
        if (isInitialized) {
            this.swipeController.dispose()
        }
    }

    override fun doInit() {
        scrolledContainer = ScrollContainer(BoxLayout())
        scrolledContainer.run {
            name = "container"
            setScrollEnabled(false)
        }
        swipeController.enabled = true
        // Child order sets the stacking: the skin goes first so it is behind the pages, and the
        // crumb bar goes last so it is drawn over them.
        skin?.let { addChild(it) }
        addChild(scrolledContainer)
        if (isCrumbBarVisible) {
            addChild(crumbBar)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateColor()

        // Subscribed here and removed in doStageRemoved, so an inspector that is off the stage
        // receives no scheme events.
        requireStage().uiManager.getOnSchemeChange().add(this.onSchemeChange)
        swipeController.attach(this)
    }

    override fun doStageRemoved() {
        requireStage().uiManager.getOnSchemeChange().remove(this.onSchemeChange)
        this.swipeController.detach()
        super.doStageRemoved()
    }

    protected open fun doSchemeChange() {
    }


}
