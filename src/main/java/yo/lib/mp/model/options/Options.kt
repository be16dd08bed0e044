/*
 * Holds the option sections as one tree rooted at GeneralOptions and turns changes into JSON
 * saves. A node change calls invalidate, which marks validateAction. Its onValidate step runs on
 * the main thread, requires isLoaded, dispatches onBeforeSave, saves, and then dispatches
 * onChange. Only one SaveTask runs at a time. A save requested meanwhile sets isSavePending, and
 * the finish listener then starts exactly one more save. The expected order is: load, set
 * isLoaded, then enableModifications; invalidate throws before that last step.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Event

import rs.lib.mp.event.EventListener

import rs.lib.mp.event.Signal

import rs.lib.mp.json.JsonWriteTask

import rs.lib.mp.task.Task

import rs.lib.mp.task.TaskEvent

import core.Dispatcher

import core.Logger

abstract class Options(val path: String) {
    companion object {
        /**
         * When true, OptionsLoadTask reads test_options.js instead of path.
         */
        @JvmField
        var LOAD_TEST_FILE = false
    }

    @JvmField
    var onChange = Signal<Event>()
    @JvmField
    var onSaveTaskLaunch = Signal<TaskEvent>()
    var onBeforeSave = Signal<Event>()

    /**
     * invalidate throws while this is false. OptionsLoadTask turns it on only in its doFinish.
     */
    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false

    @JvmField
    val general = GeneralOptions
    @JvmField
    val weather = WeatherOptions
    @JvmField
    val userWeather = UserWeatherOptions
    @JvmField
    val unitSystem = UnitSystemOptions
    @JvmField
    val license = LicenseOptions
    @JvmField
    val ui = UiOptions
    @JvmField
    val sound = SoundOptions
    @JvmField
    val debug = DebugOptions
    @JvmField
    val game = GameOptions
    @JvmField
    val eggHunt = EggHuntOptions
    var isLoaded = false

    /**
     * Attaches every section under general, so readJson and writeJson on general reach all of
     * them. Children are visited in this order.
     */
    init {
        general.addChild(weather)
        general.addChild(userWeather)
        general.addChild(unitSystem)
        general.addChild(license)
        general.addChild(ui)
        general.addChild(sound)
        general.addChild(debug)
        general.addChild(game)
        general.addChild(eggHunt)
    }

    /**
     * Throws if run before loading finishes. onBeforeSave fires before writeJson, so its listeners
     * act before the snapshot is taken.
     */
    private val onValidate: Runnable = object : Runnable {
        override fun run() {
            Dispatcher.main().checkThread()
            if (!this@Options.isLoaded) throw IllegalStateException("Options are not loaded yet")
            onBeforeSave.dispatch(null)
            save()
            onChange.dispatch(Event("change"))
        }
    }

    /**
     * Repeated save calls during one running task collapse into a single follow-up save.
     */
    private var isSavePending = false
    private var runningSaveTask: SaveTask? = null

    private val validateAction = rs.lib.mp.thread.InvalidateAction(onValidate, "Options.validate")
    lateinit var loadTask: Task
    var testAssetsPath: String? = null

    /**
     * Must run on the main thread. If a task is already running, this only flags a pending save
     * and returns.
     */
    private fun save() {
        Logger.log("Options.save()")
        Dispatcher.main().checkThread()

        if (runningSaveTask != null) {
            Logger.log("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }

        // The JSON is snapshotted here, on the main thread, so the SaveTask writes a fixed copy of
        // the values.
        val json = writeJson()
        val saveTask = SaveTask(json)
        runningSaveTask = saveTask
        saveTask.onFinishSignal.add(onSaveTaskFinish)
        saveTask.start()
    }

    fun apply(): Options {
        validateAction.validate()
        return this
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    /**
     * Every OptionsNode property change arrives here. It must be on the main thread and after
     * enableModifications.
     */
    fun invalidate() {
        if (!isModificationsEnabled) throw IllegalStateException("Options modification is not allowed yet")
        Dispatcher.main().checkThread()
        validateAction.invalidate()
    }

    fun readJson(json: JsonObject?) {
        general.readJson(json)
    }

    fun writeJson(): JsonObject {
        val map = HashMap<String, JsonElement>()
        general.writeJson(map)
        return JsonObject(map)
    }

    /**
     * Writes the JSON captured at construction to path. When started, it dispatches
     * onSaveTaskLaunch with itself as the event target.
     */
    private inner class SaveTask(json: JsonObject): JsonWriteTask(this@Options.path, json) {
        override fun doStart() {
            super.doStart()
            val launchEvent = TaskEvent(TaskEvent.LAUNCH)
            launchEvent.target = this
            onSaveTaskLaunch.dispatch(launchEvent)
        }
    }

    /**
     * Clears the running task first, so save can start again. If a save was requested meanwhile,
     * it takes a fresh snapshot, so the latest values are the ones written last.
     */
    private val onSaveTaskFinish = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            runningSaveTask?.onFinishSignal?.remove(this)
            runningSaveTask = null
            if (!isSavePending) return
            isSavePending = false
            val json = writeJson()
            val saveTask = SaveTask(json)
            // Reuses this same listener, so a further pending request is handled after this task
            // finishes as well.
            saveTask.onFinishSignal.add(this)
            saveTask.start()
            runningSaveTask = saveTask
            Logger.log("Options, save finish")
        }
    }
}
