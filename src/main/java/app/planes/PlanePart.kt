/*
 * Builds one plane on the landscape from a symbol in the planes part's sprite tree, wraps it in an
 * Actor and adds it to the planes part's container. Once attached, each ticker tick blinks the top
 * light and advances the actor and any running script. updateLight recolours the plane for its
 * distance and the landscape light, and is rerun on light context changes and on horizontal flips.
 * doAttachDob must have set actor before ticks or updateLight use it; updateLight returns early
 * while the part is detached.
 */
package app.planes

import app.sound.SoundManager
import yo.lib.mp.gl.landscape.core.LandscapeContextDelta
import core.DevFlags
import core.Logger
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.GlStage
import rs.lib.mp.pixi.TextureBitmap as Sprite
import rs.lib.mp.script.Script
import text.StringUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class PlanePart(private val symbolId: String): LandscapePart() {
  private val flipXListener = EventListener<Event> { updateLight() }
  private lateinit var body: Sprite
  private var top: DisplayObject? = null
  private var light: DisplayObject? = null
  private var topLight: DisplayObject? = null
  private var tailSpot: DisplayObject? = null
  private var cabinLight: Sprite? = null
  private lateinit var closeWingLight: Sprite
  private var script: Script? = null
  lateinit var actor: Actor
    private set

  /**
   * Runs on every ticker tick while attached, using the frame delta for both the actor and the
   * script.
   */
  private val tickListener = EventListener<Event> {
    val deltaMs = context.ticker.deltaMs

    // blink the top light
    if (!DevFlags.isTest) {
      val topLight = checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc"))
      // Visible only in the first 50 of every 1000 scaled milliseconds, e.g. with timeScale 1 a
      // time ending in 030 shows the light and one ending in 080 hides it.
      topLight.setVisible(( System.currentTimeMillis().toDouble() / Logger.timeScale % 1000 < 50))
    }
    actor.tick(deltaMs)
    script?.tick(deltaMs)
  }

  /**
   * Flip all labels
   * @param dob
   */
  private fun flipLabels(dob: DisplayObjectContainer) {

    val c = dob.getChildren()
    var i = 0
    while (i < c.size) {
      (c[i])?.let {child ->
        if (child.name == "label") {
          // The label's scaleX is 1 when the actor is flipped and -1 when it is not.
          child.scaleX =
            if (actor.isFlipX()) 1f
            else -1f
        }
        if (child.name == "tailLabel") {
          val tailLabel: DisplayObjectContainer = child as DisplayObjectContainer
          // A tail label without its own "label" child has its scale set directly.
          val label = tailLabel.getChildByNameOrNull("label") ?: tailLabel
          label.scaleX =
            if (actor.isFlipX()) 1f
            else -1f
        }
        // Recurses into every container, including ones just rescaled, so labels at any depth are
        // reached.
        if (child is DisplayObjectContainer) {
          flipLabels(child)
        }
      }
      i++
    }
  }

  /**
   * Flip skin labels
   */
  fun flipSkinLabels() {
    val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
    if (skin is DisplayObjectContainer) {
      flipLabels(skin)
    }
  }

  override fun doAttach() {
    context.ticker.onTick.add(this.tickListener)
  }

  override fun doAttachDob() {

    // The planes part is this part's grandparent; the cast fails if the tree is built differently.
    val planesPart = planesPart
    val packer = planesPart.getSpriteTree()
    if (packer == null) {
      throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
    }

    val dob = packer.createWithFbData(symbolId)
    // On failure the method logs and returns before actor and dob are set.
    if (dob == null) {
      Logger.info("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
      return

    }

    actor = Actor(dob)
    actor.data = this
    var content = dob as DisplayObjectContainer
    this.dob = actor

    // body and closeWingLight are cast to sprites without a null check, so the symbol must contain
    // both keys.
    body = packer.addChildByKey(content, "body_mc") as Sprite
    top = packer.addChildByKey(content, "top")
    topLight = packer.addChildByKey(content, "topLight_mc")
    tailSpot = packer.addChildByKey(content, "tailSpot_mc")
    cabinLight = packer.addChildByKey(content, "cabinLight_mc") as Sprite?
    closeWingLight = packer.addChildByKey(content, "closeWingLight_mc") as Sprite
    val topLight = checkNotNull(packer.addChildByKey(content, "topLight_mc"))
    topLight.setVisible(!topLight.isVisible())

    // The actor takes its width from the body sprite.
    actor.setWidth(body.width)

    planesPart.getContainer().addChild(actor)
    closeWingLight.setVisible(false)
    cabinLight?.setVisible(false)

    // Flipping changes the wing light colour, so each flip reruns updateLight.
    actor.onFlipX.add(flipXListener)
    updateLight()
  }

  override fun doDetach() {
    context.ticker.onTick.remove(this.tickListener)
    // Cancelling here stops a script left from before the detach from running later.
    script?.cancel()
    script = null
  }

  override fun doDetachDob() {
    val dob = checkNotNull(dob)
    checkNotNull(dob.parent).removeChild(dob)
  }

  override fun doLandscapeContextChange(contextChange: LandscapeContextDelta) {
    // Only full changes or light changes affect the colours.
    if (contextChange.all || contextChange.light) {
      updateLight()
    }
  }

  override fun doPlay(play: Boolean) {
    script?.setPlay(play)
  }

  val planesPart: PlanesPart
    get() {
      val part = parent
      // Throws when the part has no parent.
      return checkNotNull(part).parent as PlanesPart
    }

  val isBoing: Boolean
    get() = StringUtils.areEqual(symbolId, "Boing1")

  fun setScript(script: Script) {
    this.script?.cancel()
    this.script = script
    // Play state is synced before start so the script begins in the same play state as the
    // landscape.
    script.setPlay(isPlay())
    script.start()
  }

  /** The landscape's sound manager, null when it plays no sound. */
  fun getSoundManager(): SoundManager? = context.soundManager

  fun setLight(light: DisplayObject?) {
    this.light = light
  }

  fun updateLight() {
    if (!isAttached) {
      return
    }
    val actorContent = actor.content as DisplayObjectContainer

    // Every light below is shown or hidden by this one flag.
    val lightsOn = context.light.isOn()
    setDistanceColorTransform(body, 200f)
    if (top != null) {
      setDistanceColorTransform(top!!, 200f)
    }
    if (light != null) {
      setDistanceColorTransform(light!!, 200f)
    }
    actorContent.getChildByNameOrNull("skin")?.let {
      setDistanceColorTransform(it, 200f)
    }

    // The stage's shared tempColorTransform2 holds the light transform; the wing colour is built in
    // tempColorTransform.
    val mv = GlStage.getCurrentStage().tempColorTransform2
    context.computeColorTransform(mv, 200f, "light")

    topLight?.let {
      it.setVisible(lightsOn)
      if (lightsOn) {
        DisplayUtil.applyColorTransform(it, mv)
      }
    }

    tailSpot?.let {
      it.setVisible(lightsOn)
      val tailSpotContent = it as DisplayObjectContainer
      // Both children must exist or checkNotNull throws; they are hidden even when the spot is
      // shown.
      val lightcontent = checkNotNull(tailSpotContent.getChildByNameOrNull("light_mc"))
      val maskcontent = checkNotNull(tailSpotContent.getChildByNameOrNull("mask_mc"))
      lightcontent.setVisible(false)
      maskcontent.setVisible(false)
    }

    cabinLight?.let {
      it.setVisible(lightsOn)
      if (lightsOn) {
        setDistanceColorTransform(it, 200f, "light")
      }
    }
    closeWingLight.setVisible(lightsOn)
    // The wing light is green (0x00ff00) when unflipped and red (0xff0000) when flipped.
    var color = 0x00ff00
    if (actor.isFlipX()) {
      color = 0xff0000
    }

    val v = GlStage.getCurrentStage().tempColorTransform
    ColorUtils.setColor(v, color)

    // Combines the wing colour with the light transform, writing the result back into v before it
    // is applied.
    ColorUtils.concat(v, mv, v)
    DisplayUtil.applyColorTransform(closeWingLight, v)
  }
}
