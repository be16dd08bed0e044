/*
 * Static helpers for settings text: one joins the current unit settings into a summary, the other
 * reads an Android system string by name.
 */
package app.settings;

import android.content.res.Resources;

import text.StringUtils;

import locale.FeatureFlags;

import units.SettingKeys;
import units.SettingsStore;
import units.SettingsValues;
import units.ValueLocalizer;

public class SettingsDescriptions {

    /**
     * Returns a summary of the current unit settings.
     */
    public static String describe() {
        SettingsValues values = SettingsStore.getCurrent();
        int n = SettingKeys.KEYS.length;
        String summary = "";
        for (int i = 0; i < n; i++) {
            String key = SettingKeys.KEYS[i];
            if (StringUtils.areEqual(key, "pressureLevel")) continue;

            String value = values.getValue(key);
            if (i != 0) summary += ", ";
            // Each value is localized and formatted, then joined with ", "; the result is wrapped
            // as "Preset (a, b)" unless the preset is "custom".
            summary += FeatureFlags.format(ValueLocalizer.localize(value));
        }
        if (!StringUtils.areEqual(values.getPreset(), "custom")) {
            summary = FeatureFlags.format(values.getPresetName()) + " (" + summary + ")";
        }
        return summary;
    }

    public static String getSystemString(String key, String fallback) {
        int resourceId = Resources.getSystem().getIdentifier(key, "string", "android");
        // getIdentifier returns 0 when no framework string has that name, so the fallback is
        // returned.
        if (resourceId == 0) return fallback;

        return Resources.getSystem().getString(resourceId);
    }
}
