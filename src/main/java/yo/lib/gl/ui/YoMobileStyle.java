/*
 * Holds one static, mutable Shadow that any code can read or replace.
 */
package yo.lib.gl.ui;

import rs.lib.mp.gl.display.Shadow;

public class YoMobileStyle {
	public static Shadow shadow;
}
