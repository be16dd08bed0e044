package app.village

import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.sound.AmbientSoundController
import yo.lib.mp.gl.sound.SoundContext

/** The village's ambient sound: the countryside's birds and crickets, playing with the landscape. */
class Ambient : LandscapePart() {
    private var soundContext: SoundContext? = null
    private var controller: AmbientSoundController? = null

    override fun doAttach() {
        val soundContext = SoundContext(context.soundManager ?: return, context)
        this.soundContext = soundContext
        controller = AmbientSoundController(soundContext).also { it.update() }
    }

    override fun doDetach() {
        soundContext?.dispose()
        soundContext = null
        controller = null
    }

    override fun doPlay(play: Boolean) {
        soundContext?.setPlay(play)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        val soundContext = soundContext ?: return
        soundContext.update()
        controller?.update()
    }
}
