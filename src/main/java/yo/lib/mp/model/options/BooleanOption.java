/*
 * Holds one on/off value beside the default it was built with, which is also its starting value.
 * setEnabled calls invalidate, and the two JSON methods move the value through the "enabled" key.
 */
package yo.lib.mp.model.options;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtil;

/** An on/off option, saved as {"enabled": true|false} under its name when not at its default. */
public class BooleanOption extends OptionsNode {
    private final boolean defaultValue;
    private boolean enabled;

    public BooleanOption(String name, boolean defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
        enabled = defaultValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Returning early on an unchanged value means invalidate runs only on a real change.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        invalidate();
    }

    @Override
    protected void doReadJson(JsonObject json) {
        enabled = JsonUtil.getBoolean(json, "enabled", defaultValue);
    }

    @Override
    protected void doWriteJson(Map<String, JsonElement> parent) {
        JsonUtil.setBoolean(parent, "enabled", enabled, defaultValue);
    }
}
