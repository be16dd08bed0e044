package rs.lib.mp.gl.display

import rs.lib.mp.pixi.Container

/** The soft shadow that a style puts under the controls it draws over the landscape. */
open class Shadow : Container()
