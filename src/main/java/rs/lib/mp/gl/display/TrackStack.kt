/*
 * Holds Tracks keyed by name and shows at most one of them, because only the selected track's
 * movie clip is a child. Selecting a track stops the old one, removes its clip and adds the new
 * clip. Disposing the container clears the map and disposes every track.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureMovieClip
import rs.lib.mp.pixi.Track
import core.Logger

class TrackStack(clips: Array<TextureMovieClip>) : DisplayObjectContainer() {
  private var selectedName: String? = null
  private var tracks: HashMap<String, Track> = HashMap()

  init {
    this.addClips(clips)
  }

  private fun addClips(clips: Array<TextureMovieClip>) {
    for (mc in clips) {
      val track = Track(mc)
      this.addTrack(track)
    }
  }

  fun addTrack(track: Track) {
    val name = track.name
    if (name == null) {
      // Unnamed tracks and repeated names are logged and skipped, so the first track added under a
      // name is kept.
      Logger.info("TrackStack.add(), name missing, track.mc=${track.movieClip}")
      return
    }
    val old = this.tracks[name]
    if (old != null) {
      Logger.info("TrackStack.add(), track is already added, name=$name")
      return
    }
    this.tracks[name] = track
    // selectTrackByName records the name before it looks up the track. If a name was selected
    // before its track existed, the clip is shown as soon as that track is added.
    if (this.selectedName == name) {
      this.addChild(track.movieClip)
    }
  }

  val selectedTrack: Track?
    get() = this.selectedName?.let { tracks[it] }

  override fun doBeforeChildrenDispose() {
    this.clearTracks()
  }

  fun getTrackByName(name: String): Track {
    return checkNotNull(findTrack(name))
  }

  fun findTrack(name: String): Track? = this.tracks[name]
  fun clearTracks() {
    val selectedTrack = this.selectedTrack
    if (selectedTrack != null) {
      this.removeChild(selectedTrack.movieClip)
    }
    for (name in this.tracks.keys) {
      val track = tracks[name]
      if (track == null) continue
      // Each track must be disposed on its clip's thread. A failed check throws before the map is
      // cleared, so tracks that were already disposed stay in the map.
      if (!track.movieClip.threadController.isCurrent) {
        throw IllegalStateException("not an mc thread")
      }

      track.dispose()
    }
    this.tracks.clear()
  }

  fun selectTrack(track: Track): Unit {
    this.selectTrackByName(track.name)
  }

  fun selectTrackByName(name: String?): Track {
    if (this.isDisposed()) {
      throw IllegalStateException("Disposed")
    }
    // Selecting the current name again returns its track. If the name and the selection are both
    // null, checkNotNull throws.
    if (this.selectedName == name) {
      return checkNotNull(this.tracks[this.selectedName])
    }
    if (this.selectedName != null) {
      val old = tracks[this.selectedName]
      if (old == null) {
        throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=${this.selectedName}")
      }
      old.play(false)
      this.removeChild(old.movieClip)
    }
    // The old clip is removed and the name recorded before the checks below. A null or missing
    // name therefore leaves nothing shown, while selectedName still holds that name.
    this.selectedName = name
    if (name == null) {
      throw IllegalStateException("name is null")
    }
    val track = tracks[name]
    if (track == null) {
      throw IllegalStateException("track not found, name=$selectedName")
    }
    this.addChild(track.movieClip)
    return track
  }
}
