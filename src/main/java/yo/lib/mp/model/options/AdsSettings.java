/*
 * Keeps ad-related settings in the app settings store under fixed string keys: a GDPR consent
 * status and two timestamps.
 */
package yo.lib.mp.model.options;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final String getGdprConsentStatus() {
        return YoModel.getSettings().getString("gdprConsentStatus");
    }

    /**
     * The timestamp is stored as a formatted string and parsed back to a long each time it is
     * read.
     */
    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseTimestamp(YoModel.getSettings().getString("psiBuyUnlimitedTimestamp"));
    }

    public final long getPsiDisplayTimestamp() {
        return TimeUtils.parseTimestamp(YoModel.getSettings().getString("psiDisplayTimestamp"));
    }

    /**
     * Passing null removes the key rather than storing an empty value.
     */
    public final void setGdprConsentStatus(String str) {
        if (str != null) {
            YoModel.getSettings().setString("gdprConsentStatus", str);
        } else {
            YoModel.getSettings().remove("gdprConsentStatus");
        }
    }

    /**
     * Stores the current time in the same string format that getPsiBuyUnlimitedTimestamp parses.
     */
    public final void timestampPsiBuyUnlimited() {
        String str = TimeUtils.formatTimestamp(TimeUtils.now());
        if (str == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().setString("psiBuyUnlimitedTimestamp", str);
    }

    public final void timestampPsiDisplay() {
        String str = TimeUtils.formatTimestamp(TimeUtils.now());
        if (str == null) {
            throw new IllegalStateException("Required value was null.");
        }
        YoModel.getSettings().setString("psiDisplayTimestamp", str);
    }
}
