/*
 * Downloads the water layer's assets and passes them to WaterLayer. On init, a ThreadTask on the
 * main thread marks file usage and builds a child composite with the normal and anim pack
 * downloads plus three appdata file downloads. When the normal pack succeeds, its ripple texture
 * is loaded on the layer's thread. On finish, animation data is loaded only if the whole task
 * succeeded, and afterPreload runs either way. Starting the task also registers it with the
 * landscape through the layer's thread controller.
 */
package yo.lib.gl.effects.water.real

import rs.lib.mp.event.Event
import rs.lib.mp.file.PackDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

import core.Dispatcher

import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Load task for WaterLayer
 */
class WaterLayerLoadTask(val waterLayer: WaterLayer) : CompositeTask() {
    /**
     * Both tasks are assigned only inside build(), which is why doFinish checks whether animTask
     * is initialized.
     */
    private lateinit var normalTask: PackDownloadTask
    private lateinit var animTask: PackDownloadTask
    private val serverDirUrl = "https://appdata.skyapp.example/water"
    private val dirPath = "appdata/water"

    private fun markFileUsage() {
        Dispatcher.main().assertThread()
        var maxAge = 604800000L
        val repo = yo.lib.mp.model.YoModel.appdataRepo
        repo.markFileUsage("water/anim_0", maxAge)
        repo.markFileUsage("water/normal_0", maxAge)
    }

    fun onNormalTaskFinish(e: Event) {
        // If the normal pack fails, no ripple texture is loaded, and the composite still finishes
        // normally.
        if (!normalTask.isSuccess) {
            return
        }
        waterLayer.threadController.post {
            // Texture loading is posted to the layer's thread, so it runs there and not in the
            // download callback.
            waterLayer.loadTexture(WaterLayer.TextureType.RIPPLE, normalTask.getDir().getPath() + "/" + waterLayer.config.normals)
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) {
            // If build() never ran, this returns before afterPreload and super.doFinish.
            if (!this::animTask.isInitialized) {
                return
            }
            waterLayer.loadGeoWavesAnimationData(animTask.getDir().getPath())
        }
        // afterPreload also runs after a failure; only the animation data depends on success.
        waterLayer.afterPreload()
        super.doFinish(e)
    }

    override fun doInit() {

        add(ThreadTask(Dispatcher.main(),  object : TaskBuilder {

            override fun build(): Task {
                // Usage is marked on the main thread, which markFileUsage asserts; ThreadTask
                // is given the main thread dispatcher.
                markFileUsage()
                val result = CompositeTask()
                result.setName("WaterLayerLoadTask.c")
                normalTask = PackDownloadTask("normal", 0, serverDirUrl, dirPath)
                normalTask.setOnFinishCallbackFun(this@WaterLayerLoadTask::onNormalTaskFinish)
                result.add(normalTask)
                animTask = PackDownloadTask("anim", 0, serverDirUrl, dirPath)
                result.add(animTask)
                result.add(AppdataFileDownloadTask("water/foam_0.jpg", 604800000L))
                result.add(AppdataFileDownloadTask("water/noise_0.jpg", 604800000L))
                result.add(AppdataFileDownloadTask("water/ice_0.jpg", 604800000L))
                return result
            }
        }))
    }

    override fun doStart() {
        super.doStart()
        // Registration with the landscape is posted to the layer's thread controller, so it runs
        // after doStart returns.
        waterLayer.threadController.post {
            waterLayer.landscapeView.landscape.addLoadTask(this)
        }
    }
}
