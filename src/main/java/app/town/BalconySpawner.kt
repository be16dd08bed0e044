/*
 * Places at most one man at a time on a balcony, taken from the town's men controller, and runs a
 * ManBalconyScript on him. A TimerScript made in doStart fires after a random delay between 1000
 * and 600000, then spawns the man and reschedules. When the man's script finishes he is disposed,
 * balconyMan is cleared and the next spawn is scheduled. doStart must run before attach, detach or
 * scheduling, because they use the lateinit timer. Detaching cancels the timer and disposes any
 * man still present.
 */
package app.town

import core.Logger
import geom.Point2F
import random.RandomUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import text.StringUtils
import town.TownLandscape
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart

class BalconySpawner : LandscapePart() {

    companion object {
        private val spawnDelayRange = Point2F(1000f, 600000f)
    }

    private lateinit var spawnScript: TimerScript
    private var balconyMan: Man? = null

    private fun pickRandomMan(): Man {
        val townLandscape: TownLandscape = landscape as TownLandscape
        return townLandscape.getTown().menController.randomise(1)
    }

    private fun spawnNow() {
        spawnMan()
    }

    private fun spawnMan() {
        // A non-null balconyMan blocks spawning, including the manual "r" event.
        if (balconyMan != null) {
            Logger.info("Balcony.spawn(), Balcony is busy")
            return
        }
        val scale = vectorScale

        val man = pickRandomMan()
        // Positions follow vectorScale: with scale 2 the man starts at x 80, walks to x 20 and
        // stands at y 418.
        val startX = (40 * scale).toInt()
        man.projector = null
        man.screenX = startX.toFloat()
        man.screenY = 209 * scale
        man.setScale((man.scale * 0.9).toFloat())
        man.isZOrderUpdateEnabled = false
        container.addChildAt(man, 0)

        balconyMan = man
        val script = ManBalconyScript(man)
        script.startX = startX
        script.endX = (10 * scale).toInt()
        script.onFinishSignal.add(onManFinished)
        man.runScript(script)
    }

    private fun scheduleSpawn() {
        // Scheduling happens only while men may spawn, no man is out and the part is playing;
        // otherwise any pending timer is cancelled.
        if (StreetLife.spawnMen && balconyMan == null && isPlay) {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            spawnScript.setDelay(RandomUtils.randomFloat(spawnDelayRange).toLong())
            spawnScript.setPlay(true)
            spawnScript.start()
        } else {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
        }
    }

    override fun doStart() {
        spawnScript = TimerScript()
        spawnScript.setTicker(context.ticker)
        spawnScript.onFinishCallback = onSpawnScriptEvent
    }

    override fun doAttach() {
        scheduleSpawn()
    }

    override fun doDetach() {
        if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
        balconyMan?.dispose()
        balconyMan = null
    }

    override fun doDispose() {
        // A part that never started has no timer to clear.
        if (!isStarted) return
        spawnScript.onFinishCallback = null
    }

    override fun doSpecialEvent(name: String): Boolean {
        if (StringUtils.areEqual(name, "r")) {
            spawnNow()
            return true
        }
        return false
    }

    private val onSpawnScriptEvent: Script.Callback =
        object : Script.Callback {
            override fun onEvent(event: Script) {
                // Cancelled timers are ignored, so cancellation in scheduleSpawn or doDetach never
                // spawns a man.
                if (event.isCancelled) return
                spawnMan()
                scheduleSpawn()
            }
        }

    private val onManFinished: EventListener<Script.ScriptEvent?> =
        object : EventListener<Script.ScriptEvent?> {
            override fun onEvent(event: Script.ScriptEvent?) {
                val script = (event as Script.ScriptEvent).script
                // Removed first so the finished script no longer calls back into this part.
                script.onFinishSignal.remove(this)
                val m = balconyMan
                if (m != null && !m.isDisposed) {
                    m.dispose()
                }
                balconyMan = null
                scheduleSpawn()
            }
        }
}
