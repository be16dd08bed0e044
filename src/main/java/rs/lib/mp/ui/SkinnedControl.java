package rs.lib.mp.ui;

import rs.lib.mp.gl.ui.UiComponent;

/**
 * A control drawn over the skins that its theme gives it: a background by default, another one
 * while it is focused.
 */
public class SkinnedControl extends UiComponent {
}
