/*
 * Gives static access to the key-value store in YoModel.settings. The generic getters and setters
 * pass straight through to it, and each named property binds one fixed key. Time values such as
 * appDestroyTimestamp and nextFilesPurgeGmt are stored as text: they are written with
 * TimeUtils.formatTime and read back with TimeUtils.parseTime, so both sides of a key must keep
 * using that pair. Members are marked @JvmStatic or @JvmField, so Java callers reach them as
 * statics without going through INSTANCE.
 */
package yo.lib.mp.model.options

import time.TimeUtils

import core.DevFlags

import yo.lib.mp.model.YoModel

object GeneralSettings {

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return YoModel.settings.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        YoModel.settings.setBoolean(key, value)
    }

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int {
        return YoModel.settings.getInt(key, defaultValue)
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        YoModel.settings.setInt(key, value)
    }

    @JvmStatic
    fun getString(key: String): String? {
        return YoModel.settings.getString(key)
    }

    /**
     * A null value removes the key instead of writing it. clientId and the timestamp setters all
     * write through this method.
     */
    @JvmStatic
    fun setString(key: String, value: String?) {
        if (value != null) {
            YoModel.settings.setString(key, value)
        } else {
            YoModel.settings.remove(key)
        }
    }

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long {
        return YoModel.settings.getLong(key, defaultValue)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        YoModel.settings.setLong(key, value)
    }

    @JvmStatic
    var clientId: String
        get() = YoModel.settings.readString("clientId")
        set(value) {
            setString("clientId", value)
        }

    @JvmStatic
    var isLocationOnboardingSeen: Boolean
        get() = YoModel.settings.getBoolean("pref_location_onboarding_seen")
        set(value) {
            setBoolean("pref_location_onboarding_seen", value)
        }

    @JvmStatic
    var isLandscapeMovedToStorage: Boolean
        get() = YoModel.settings.getBoolean("landscape_moved_to_storage")
        set(value) {
            setBoolean("landscape_moved_to_storage", value)
        }

    /**
     * Reads -1 when the key has never been written.
     */
    @JvmStatic
    var lastVersionCode: Int
        get() = YoModel.settings.getInt("last_version_code", -1)
        set(value) {
            YoModel.settings.setInt("last_version_code", value)
        }

    /**
     * The key holds a formatted string, not a long. Reading it with getLong, or writing it with
     * setLong, would not match what is already stored.
     */
    @JvmStatic
    var appDestroyTimestamp: Long
        get() {
            return TimeUtils.parseTime(YoModel.settings.readString("appDestroyTimestamp"))
        }
        set(value) {
            setString("appDestroyTimestamp", TimeUtils.formatTime(value))
        }

    @JvmStatic
    var activityStopTimestamp: Long
        get() {
            return TimeUtils.parseTime(YoModel.settings.readString("activity_stop_timestamp"))
        }
        set(value) {
            setString("activity_stop_timestamp", TimeUtils.formatTime(value))
        }

    /**
     * Starts at 0 when the key is absent. The setter writes the raw long directly, unlike the
     * string-backed timestamps above.
     */
    @JvmStatic
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activity_session_count", 0L)
        set(value) {
            YoModel.settings.setLong("activity_session_count", value)
        }

    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() {
            return TimeUtils.parseTime(YoModel.settings.readString("nextFilesPurgeGmt"))
        }
        set(value) {
            setString("nextFilesPurgeGmt", TimeUtils.formatTime(value))
        }

    @JvmStatic
    var savedAuthorLandscapeCounter: Long
        get() = YoModel.settings.getLong("savedAuthorLandscapeCounter", 0L)
        set(value) {
            YoModel.settings.setLong("savedAuthorLandscapeCounter", value)
        }
    @JvmStatic
    var launchCount: Long
        get() = YoModel.settings.getLong("launchCount", 0L)
        set(value) {
            YoModel.settings.setLong("launchCount", value)
        }

    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = YoModel.settings.getBoolean("new_landscapes_notification_pending")
        set(value) {
            setBoolean("new_landscapes_notification_pending", value)
        }

    /**
     * Despite the Gmt suffix it shares with nextFilesPurgeGmt, this value is stored as a raw long,
     * not as formatted text.
     */
    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = YoModel.settings.getLong("new_landscapes_check_gmt")
        set(value) {
            YoModel.settings.setLong("new_landscapes_check_gmt", value)
        }

    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = YoModel.settings.getBoolean("fix_aeris_station_prefixes_migrated_2")
        set(value) {
            setBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    /**
     * Debug builds use 10,000 ms (10 s). Beta builds use 24 × 3600 × 1000 = 86,400,000 ms (one
     * day). Other builds use 30 days, which is 2,592,000,000 ms. That exceeds Int's maximum of
     * 2,147,483,647, so the L suffixes keep the arithmetic in Long.
     */
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS: Long =
            if (DevFlags.isDebug) 10_000L
            else if (DevFlags.isBeta) 24L * 3600 * 1000
            else 30L * 24 * 3600 * 1000

}
