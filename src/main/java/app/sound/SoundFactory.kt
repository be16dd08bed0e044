/*
 * Chooses the concrete sound classes: paths and pooled stream ids become PoolSound, tracks become
 * StreamSound, and pools become PoolSoundManager.
 */
package app.sound

object SoundFactory {
  fun createTrack(manager: SoundManager, path: String): SoundBase {
    return PoolSound(manager, path)
  }
  fun createPooled(manager: SoundManager, pool: SoundEffect, streamId: Int): SoundBase {
    return PoolSound(manager, pool, streamId)
  }
  fun createStream(manager: SoundManager, path: String): AudioTrack {
    return StreamSound(manager, path)
  }
  fun createPool(manager: SoundManager): SoundEffect {
    return PoolSoundManager(manager)
  }
}
