/*
 * Builds a resizable panel from the nine pieces of one TextureSet, stretching only the centre row
 * and column so that the corners keep their size. The constructor creates and adds the nine
 * bitmaps, and stores the base frame size and the centre margins, both multiplied by scale. Layout
 * then reads the container's current width and height to place and scale each piece. The replace
 * and flatten methods redraw a corner or the right edge with the centre texture so that side has
 * no border. Layout still sets the scale of whichever bitmap a field holds at that time.
 */
package rs.lib.mp.gl.display

import texture.TextureSet
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FloatRect
import rs.lib.mp.pixi.TextureBitmap

class NineSlice(textures: TextureSet, private val scale: Float = 1f) : Container() {
  /**
   * The four corner fields are var because the replace and flatten methods point them at new
   * bitmaps, while the edges and the centre keep their first bitmap.
   */
  private var topLeft: DisplayObjectContainer = TextureBitmap(textures.topLeft())
  private val topCenter: DisplayObjectContainer = TextureBitmap(textures.topCenter())
  private var topRight: DisplayObjectContainer = TextureBitmap(textures.topRight())
  private val middleLeft: DisplayObjectContainer = TextureBitmap(textures.middleLeft())
  private val middleCenter: DisplayObjectContainer = TextureBitmap(textures.middleCenter())
  private val middleRight: DisplayObjectContainer = TextureBitmap(textures.middleRight())
  private var bottomLeft: DisplayObjectContainer = TextureBitmap(textures.bottomLeft())
  private val bottomCenter: DisplayObjectContainer = TextureBitmap(textures.bottomCenter())
  private var bottomRight: DisplayObjectContainer = TextureBitmap(textures.bottomRight())

  /**
   * Size of the base texture frame times scale; layout subtracts the fixed borders from it.
   */
  private val baseWidth: Float
  private val baseHeight: Float
  /**
   * The centre region of the base frame, times scale: x and y are the left and top border widths,
   * and width and height are the stretchable part.
   */
  private val margins: FloatRect

  init {
    this.middleCenter.name = "middleCenter"
    val base = textures.base().frame
    this.baseWidth = base.width * this.scale
    this.baseHeight = base.height * this.scale
    this.addChild(this.topLeft)
    this.addChild(this.topCenter)
    this.addChild(this.topRight)
    this.addChild(this.middleLeft)
    this.addChild(this.middleCenter)
    this.addChild(this.middleRight)
    this.addChild(this.bottomLeft)
    this.addChild(this.bottomCenter)
    this.addChild(this.bottomRight)

    val m = textures.margins()
    this.margins = FloatRect(m.x * scale, m.y * scale, m.width * scale, m.height * scale)
  }

  override fun layout() {
    val l = margins

    // The borders are fixed, so the centre gets whatever size the container leaves. With baseWidth
    // 30, margins x 10 and width 10, and a container width of 100, centerWidth is 100 - 20 = 80
    // and centerScaleX is 8.
    val centerWidth = this.width - (this.baseWidth - l.width)
    val centerHeight = this.height - (this.baseHeight - l.height)
    // A zero margin width or height makes these float scales infinite or NaN.
    val centerScaleX = centerWidth / l.width
    val centerScaleY = centerHeight / l.height


    // top
    val rightWidth = this.baseWidth - (l.x + l.width)
    // rightWidth is the right border width, 30 - (10 + 10) = 10 in the example, so the right
    // column starts at 100 - 10 = 90. Corners are only scaled by scale and never stretched, and
    // layout never sets the position of topLeft.
    this.topLeft.scaleX = this.scale * 1f
    this.topLeft.scaleY = this.scale * 1f

    this.topCenter.x = l.x
    // The top and bottom edges stretch only horizontally, and the left and right edges only
    // vertically.
    this.topCenter.scaleX = this.scale * centerScaleX
    this.topCenter.scaleY = this.scale * 1f

    this.topRight.x = this.width - rightWidth
    this.topRight.scaleX = this.scale * 1f
    this.topRight.scaleY = this.scale * 1f

    // middle
    this.middleLeft.y = l.y
    this.middleLeft.scaleX = this.scale * 1f
    this.middleLeft.scaleY = this.scale * centerScaleY

    this.middleCenter.x = l.x
    this.middleCenter.y = l.y
    this.middleCenter.scaleX = this.scale * centerScaleX
    this.middleCenter.scaleY = this.scale * centerScaleY

    this.middleRight.x = this.width - rightWidth
    this.middleRight.y = l.y
    this.middleRight.scaleX = this.scale * 1f
    this.middleRight.scaleY = centerScaleY * this.scale

    // bottom
    val bottomY = this.height - (this.baseHeight - (l.y + l.height))

    // bottomY is the height minus the bottom border, where the bottom border is baseHeight -
    // (margin y + margin height).
    this.bottomLeft.x = 0f
    this.bottomLeft.y = bottomY
    this.bottomLeft.scaleX = this.scale * 1f
    this.bottomLeft.scaleY = this.scale * 1f

    this.bottomCenter.y = bottomY
    this.bottomCenter.x = l.x
    this.bottomCenter.scaleX = centerScaleX * this.scale
    this.bottomCenter.scaleY = this.scale * 1f

    this.bottomRight.x = this.width - rightWidth
    this.bottomRight.y = bottomY
    this.bottomRight.scaleX = this.scale * 1f
    this.bottomRight.scaleY = this.scale * 1f
  }

  fun replaceBottomLeft() {
    // checkNotNull throws IllegalStateException if the corner has no subTexture. The corner's
    // frame size, not its scale, sets the size of the new bitmap.
    val texture = checkNotNull((this.bottomLeft as TextureBitmap).subTexture)
    val frame = texture.frame

    // The old bitmap is removed and the new one is appended and stored in the field, so the field
    // and the child list stay in step.
    this.removeChild(this.bottomLeft)
    val c = TextureBitmap((this.middleCenter as TextureBitmap).subTexture)
    c.setSize(frame.width, frame.height)
    bottomLeft = c
    this.addChild(c)
  }

  fun replaceTopLeft() {
    val texture = checkNotNull((this.topLeft as TextureBitmap).subTexture)
    val frame = texture.frame

    this.removeChild(this.topLeft)
    val c = TextureBitmap((this.middleCenter as TextureBitmap).subTexture)
    c.setSize(frame.width, frame.height)
    topLeft = c
    this.addChild(c)
  }

  fun replaceTopRight() {
    val texture = checkNotNull((this.topRight as TextureBitmap).subTexture)
    val frame = texture.frame

    this.removeChild(this.topRight)
    val c = TextureBitmap((this.middleCenter as TextureBitmap).subTexture)
    c.setSize(frame.width, frame.height)
    topRight = c
    this.addChild(c)
  }

  /** The top-right corner squared off, for a piece that another one continues on its right. */
  fun flattenTopRight() = replaceTopRight()

  /**
   * Same as replaceTopRight, for the bottom-right corner.
   */
  fun flattenBottomRight() {
    val frame = checkNotNull((this.bottomRight as TextureBitmap).subTexture).frame
    this.removeChild(this.bottomRight)
    val c = TextureBitmap((this.middleCenter as TextureBitmap).subTexture)
    c.setSize(frame.width, frame.height)
    bottomRight = c
    this.addChild(c)
  }

  /**
   * The right edge is drawn from the centre texture too, sized to the edge's frame, so the piece
   * has no border on its right.
   */
  fun flattenRight() {
    val edge = this.middleRight as TextureBitmap
    val frame = checkNotNull(edge.subTexture).frame
    // The existing bitmap gets a new texture in place instead of being swapped, so it keeps its
    // slot among the children and layout still places it as the right edge.
    edge.subTexture = (this.middleCenter as TextureBitmap).subTexture
    edge.setSize(frame.width, frame.height)
  }
}
