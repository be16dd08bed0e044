package rs.lib.mp.pixi

import app.sound.SoundEffect
import rs.lib.mp.file.RsFile
import rs.lib.mp.task.CompositeTask

/**
 * Loads the named sound files of a directory into a sound pool. Its sound ids map each name to the
 * id that the pool gave the sound; a subclass does the loading for its kind of pool.
 */
abstract class SoundSpriteLoadTask(private val pool: SoundEffect, private val dir: RsFile, private val names: Array<String>) : CompositeTask() {
    /**
     * Empty until filled through getSoundIds, so getSounds returns an empty list before loading.
     */
    private val soundIds = HashMap<String, Int>()

    fun getPool(): SoundEffect = pool

    fun getDir(): RsFile = dir

    fun getNames(): Array<String> = names

    fun getSoundIds(): MutableMap<String, Int> = soundIds

    /**
     * The same pool as getPool.
     */
    fun getSoundPool(): SoundEffect = pool

    /** The names of the sounds that the pool holds. */
    fun getSounds(): List<String> = soundIds.keys.toList()
}
