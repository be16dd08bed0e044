/*
 * Returns a SoundPoolLoader as the task that loads sounds into a pool.
 */
package app.sound

import rs.lib.mp.file.RsFile
import rs.lib.mp.pixi.SoundSpriteLoadTask

object SpriteFactory {
  fun createSprite(pool: SoundEffect, dir: RsFile, names: Array<String>): SoundSpriteLoadTask {
    return SoundPoolLoader(pool, dir, names)
  }
}
