/*
 * Holds whether the map's zoom controls are on; they are on by default.
 */
package app.map;

/** The map's own controls. */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
