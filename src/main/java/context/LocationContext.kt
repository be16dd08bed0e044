package context

import app.sound.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapeContext
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.SoundOptions

/**
 * A window's model: the location that it shows, the moment model at that location (the moment,
 * its weather, the sun and the moon) and the landscape context that the landscape reads. While
 * playing, the moment follows live time.
 */
class LocationContext(locationManager: LocationManager) {
    val location = Location(locationManager)
    val momentModel = MomentModel(location, "window")

    /** The context that the landscape and its sounds read the moment's weather and light from. */
    @JvmField
    val landscapeContext = LandscapeContext(momentModel, SoundManager("sound").also { it.volume = SoundOptions.volume })
    private var play = false

    fun location(): Location = location

    fun getTimeModel(): MomentModel = momentModel

    /** The moment model that the stage shows. */
    fun stageModel(): MomentModel = momentModel

    fun isPlay(): Boolean = play

    /** Playing, the moment is kept live and refreshed each minute; stopped, it stays where it is. */
    fun setPlay(value: Boolean) {
        // A repeated value does not reach the moment controller.
        if (play == value) return
        play = value
        momentModel.momentController.setPlay(value)
    }

    fun dispose() {
        // Stops play first, then disposes in the reverse order of creation: the landscape context,
        // its sound manager, then the moment model.
        setPlay(false)
        landscapeContext.dispose()
        landscapeContext.soundManager.dispose()
        momentModel.dispose()
    }
}
