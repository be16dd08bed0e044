/*
 * Loads the options JSON file as a composite task. It first chooses which file to read. When the
 * worker has parsed the file, the JSON goes into YoModel.options.readJson, and subclasses can then
 * react in doAfterOptionsRead. On finish it marks the options loaded, applies them, and only then
 * allows modifications. A failed load is reported but does not stop the options from becoming
 * usable.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.EventListener

import rs.lib.mp.file.RsFile as LocalFile

import rs.lib.mp.json.JsonLoadTask

import rs.lib.mp.task.CompositeTask

import rs.lib.mp.task.TaskEvent

import core.ErrorReporter

import yo.lib.mp.model.YoModel

open class OptionsLoadTask(val options: Options): CompositeTask() {

    lateinit var jsonLoadTask: JsonLoadTask

    /**
     * isLoaded must be set before apply, because onValidate throws on unloaded options.
     * Modifications are enabled only after apply.
     */
    override fun doFinish(e: TaskEvent) {
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        // The steps above still run when loading failed; the error is only reported with its text
        // attached as a key.
        if (!this.isSuccess()) {
            ErrorReporter.setKey("error", error.toString())
            ErrorReporter.report(IllegalStateException("Options read, error"))
        }
    }

    override fun doInit() {
        val loadTask = JsonLoadTask(choosePath(options))
        // a missing options file is not an error
        loadTask.setNoFileOk(true)
        loadTask.onWorkerJsonLoadFinish.subscribe(workerJsonLoadFinish)
        jsonLoadTask = loadTask
        add(loadTask)
    }

    fun getJson(): JsonObject {
        return jsonLoadTask.mpJson
    }

    protected open fun doAfterOptionsRead() {
    }


    /**
     * The parsed object may be null, and it is passed on as is to readJson.
     */
    private val workerJsonLoadFinish =
        object: EventListener<JsonObject> {
            override fun onEvent(event: JsonObject?) {
                YoModel.options.readJson(event)
                doAfterOptionsRead()
            }
        }

    companion object {
        /**
         * Falls back to path + ".oldFile" only when the main file is missing and that old file
         * exists. Otherwise the main path is kept even when absent, which setNoFileOk permits. For
         * example, if options.js is missing and options.js.oldFile exists, the latter is read.
         */
        private fun choosePath(options: Options) : String {
            val originalPath = options.path
            var result = originalPath
            if (Options.LOAD_TEST_FILE) {
                result = "test_options.js"
            }
            else {
                val file = LocalFile(originalPath)
                if (!file.exists()) {
                    val oldFile = LocalFile(originalPath + ".oldFile")
                    result = (if (oldFile.exists()) oldFile else file).getPath()
                }
            }
            return result
        }
    }

}
