package screen

import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.render.GlStageRenderer
import font.FontManager
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.Renderer

/**
 * The main screen: a GLSurfaceView whose GlStageRenderer draws the program's stage, made on the
 * GL thread when the surface is first created.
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
            override fun create(renderer: Renderer): GlStage = Stage(renderer)
        })
        view.setRenderer(renderer)
        glView = view
        this.renderer = renderer
        return view
    }

    override fun onResume() {
        super.onResume()
        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        glView = null
        super.onDestroyView()
    }

    /** The program's stage. */
    class Stage(renderer: Renderer) : GlStage(renderer) {
        override fun doCreateFontManager(): FontManager = FontManager()
    }

    companion object {
        /** In production mode the screen hides what only developers look at. */
        @JvmField
        var productionMode = true
    }
}
