package ocean

import app.sound.SoundFactory
import kotlin.random.Random
import timer.DelayTimer
import vessels.Vessel
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The life of the ocean, in the landscape's "life" object: ships that sail across and fish that
 * now and then leap out of the water with a splash, while the landscape plays. Tracks are scenes
 * of their own: "titanic", a liner that sinks with its sound; "yellowSubmarine", a submarine that
 * comes up and dives again.
 */
class OceanLifePart(private val water: WaterLayer) : LandscapePart("life") {
    private val actors = ArrayList<LandscapeActor>()
    private val splashes = HashMap<Animal, AnimalSplashEffect>()
    private var track: LandscapeActor? = null
    private var trackTime = 0f
    /**
     * Ticks every 40 ms. tick is passed that same period in seconds, so the motion assumes the
     * ticks come on time.
     */
    private val timer = DelayTimer(40)

    init {
        timer.onTick.add { tick(0.04f) }
    }

    override fun doAttach() {
        populate()
    }

    override fun doDetach() {
        // Actors are disposed while the part detaches. The timer stops as well, so no tick touches
        // the emptied lists.
        clear()
        timer.stop()
    }

    override fun doDispose() {
        timer.dispose()
    }

    override fun doPlay(play: Boolean) {
        // The ships and fish move only while the landscape plays.
        timer.setRunning(play)
    }

    /** Puts ships and fish out at random places. */
    fun populate() {
        // Ship speeds are 2 and 3. A missing symbol returns from populate itself, so the fish are
        // left out too.
        repeat(2) { add(Vessel(landscape, buildDobForKeyOrNull(if (it == 0) "ship" else "boat") ?: return, 2f + it)) }
        repeat(3) {
            // A missing fish symbol ends populate, and the fish added so far stay.
            val fish = buildDobForKeyOrNull("fish") ?: return
            val animal = Animal(landscape, fish, Animal.Model(1f + it * 0.5f))
            add(animal)
            val splash = AnimalSplashEffect(animal)
            splashes[animal] = splash
            // The splash is a child of the animal, so it moves with it.
            animal.addChild(splash)
        }
    }

    /** Takes every actor away, and any track. */
    fun clear() {
        // Each actor is disposed before the lists are emptied. The track was added with add, so it
        // goes too.
        for (actor in actors) actor.dispose()
        actors.clear()
        splashes.clear()
        track = null
    }

    fun reset() {
        clear()
        populate()
    }

    fun startTrack(trackId: String) {
        // Any other track id does nothing.
        val key = when (trackId) {
            "titanic" -> "liner"
            "yellowSubmarine" -> "submarine"
            else -> return
        }
        val actor = Vessel(landscape, buildDobForKeyOrNull(key) ?: return, 1f)
        actor.name = trackId
        add(actor)
        // This overrides the random place that add gave. The new place is projected on the next
        // tick.
        actor.worldX = 0f
        actor.worldZ = 300f
        track = actor
        trackTime = 0f
        if (trackId == "titanic") {
            // The cast throws if the landscape is not an OceanLandscape. With no sound file or no
            // sound manager, the liner sails silently.
            val file = (landscape as OceanLandscape).soundFile ?: return
            val soundManager = context.soundManager ?: return
            SoundFactory.createStream(soundManager, file.path).onPlayChanged(true)
        }
    }

    private fun add(actor: LandscapeActor) {
        actor.worldX = Random.nextFloat() * 200f - 100f
        actor.worldZ = 50f + Random.nextFloat() * 400f
        actor.project()
        actors.add(actor)
        container.addChild(actor)
    }

    private fun tick(seconds: Float) {
        // Ships and fish keep still on ice.
        if (water.state == WaterLayer.State.ICE) return
        for (actor in actors) {
            // The track is a Vessel but keeps its place instead of sailing across.
            if (actor is Vessel && actor != track) {
                actor.worldX += actor.speed * seconds
                // A ship leaving at 120 comes back in at -120.
                if (actor.worldX > 120f) actor.worldX = -120f
            }
            // The chance per tick is seconds / 5. At 0.04 s that is 0.008, about one leap every 5
            // s per fish.
            if (actor is Animal && Random.nextFloat() < seconds / 5f) {
                splashes[actor]?.start()
            }
            actor.project()
        }
        // The local copy lets the nullable field be used without further checks.
        val track = track ?: return
        trackTime += seconds
        // The liner sinks bow first after ten seconds; the submarine is up for ten seconds of twenty.
        if (track.name == "titanic" && trackTime > 10f) {
            // Example: at 14 s the rotation is 0.2 and y is 8. The rotation stops at 0.5 from 20 s
            // on, while y keeps growing.
            track.rotation = minOf(0.5f, (trackTime - 10f) * 0.05f)
            track.content.y = (trackTime - 10f) * 2f
        } else if (track.name == "yellowSubmarine") {
            // Up for the first 10 s of every 20, then 40 below.
            track.content.y = if (trackTime % 20f < 10f) 0f else 40f
        }
    }
}
