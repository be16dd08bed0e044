package screen

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.render.GlStageRenderer
import font.FontManager
import app.host.YoHost
import app.sound2.SoundManager
import nd.SoundHost
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.SoundOptions

/**
 * The main screen: a GLSurfaceView whose GlStageRenderer draws the program's stage, made on the
 * GL thread when the surface is first created. The stage shows the selected location's landscape,
 * playing while the screen is resumed.
 */
class HostScreen : Fragment() {
    var glView: GLSurfaceView? = null
        private set
    var renderer: GlStageRenderer? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = GLSurfaceView(requireContext())
        view.setEGLContextClientVersion(2)
        val renderer = GlStageRenderer("main", view, object : GlStage.StageFactory {
            override fun create(renderer: Renderer): GlStage = Stage(renderer).also { it.setPlay(isResumed) }
        })
        view.setRenderer(renderer)
        glView = view
        this.renderer = renderer
        return view
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
        setStagePlay(true)
    }

    override fun onPause() {
        setStagePlay(false)
        glView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        glView = null
        super.onDestroyView()
    }

    private fun setStagePlay(play: Boolean) {
        val renderer = renderer ?: return
        if (renderer.hasStage()) renderer.post { (renderer.getStage() as Stage).setPlay(play) }
    }

    /**
     * The program's stage. It loads the landscape of the selected location (the default one when
     * the location names none) on the location's context.
     */
    class Stage(renderer: Renderer) : CoreStage(renderer) {
        val location = Location(YoHost.getInstance().getModel().getLocationManager())
        val context: SoundHost
        val landscapeTask: LandscapeLoadTask
        /** The landscape that shows, once loaded. */
        var landscape: Landscape? = null
            private set
        private var play = false

        init {
            location.select(location.getLocationManager().getSelectedId() ?: LocationId.HOME)
            context = SoundHost(MomentModel(location), SoundManager("sound").also { it.volume = SoundOptions.volume })
            landscapeTask = LandscapeLoadTask(renderer, context, YoModel.landscapeManager.resolveLandscapeIdForLocationId(location.getResolvedId()))
            landscapeTask.onFinishSignal.add {
                landscapeTask.landscape?.let {
                    landscape = it
                    addChildAt(it, 0)
                    it.setPlay(play)
                }
            }
            landscapeTask.start()
        }

        override fun doCreateFontManager(): FontManager = FontManager()

        fun setPlay(value: Boolean) {
            play = value
            landscape?.setPlay(value)
        }

        override fun doDispose() {
            landscape?.dispose()
            context.dispose()
            context.model.dispose()
            super.doDispose()
        }
    }

    companion object {
        /** In production mode the screen hides what only developers look at. */
        @JvmField
        var productionMode = true
    }
}
