/*
 * Keeps the app's general state in the singleton node "general". Two BooleanOption children are
 * added in init, so doReadJson and doWriteJson here never touch them. Every other value goes
 * through those two methods. Each setter, each observable delegate and the nested TimestampOption
 * call invalidate or invalidateOnChange when a value really changes. doReadJson resets every
 * field, using the fallbacks the field initializers use. doWriteJson leaves out several values
 * while they are zero, empty or at their default.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import time.TimeUtils

/** The root section: features seen, tutorials done, display switches and the clock correction. */
object GeneralOptions : OptionsNode("general") {
    @JvmField
    val haveFun = BooleanOption("haveFun", true)
    @JvmField
    val parallax = BooleanOption("parallax", true)
    /**
     * Not an OptionsNode child: its timestamp setter calls GeneralOptions.invalidate itself, and
     * this object's JSON methods read and write its value.
     */
    private val alarmNotificationDisabledGuide = TimestampOption()

    /**
     * Insertion order is kept, so featuresSeen is written in the order the features were first
     * marked.
     */
    private val featuresSeen = LinkedHashSet<String>()
    private var tutorialComplete = false
    private var immersiveMode = false
    private var landscapeButtonTapCount = 0
    private var gmtCorrectionMinutes = 0

    /** The version code the app was first installed with, -1 before the first launch is recorded. */
    var installVersionCode: Int by kotlin.properties.Delegates.observable(-1) { p, old, new -> invalidateOnChange(p, old, new) }

    /**
     * Defaults to true, the same default that doReadJson and doWriteJson use for this key.
     */
    var toAnimatePhotoLandscapes: Boolean by kotlin.properties.Delegates.observable(true) { p, old, new -> invalidateOnChange(p, old, new) }

    /** Set once the photo landscapes of an install older than version 2.4 were upgraded. */
    var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean by kotlin.properties.Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

    /** Set once the regions of an install older than version 2.7 were upgraded. */
    var wereRegionsUpgradedForYoWindow_2_7: Boolean by kotlin.properties.Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

    init {
        addChild(haveFun)
        addChild(parallax)
    }

    @JvmStatic
    fun markFeatureSeen(id: String) {
        // add returns false for an id already in the set, so marking a feature again does not
        // invalidate.
        if (featuresSeen.add(id)) invalidate()
    }

    @JvmStatic
    fun wasFeatureSeen(id: String): Boolean = featuresSeen.contains(id)

    fun isTutorialComplete(): Boolean = tutorialComplete

    /**
     * Sets the same tutorialComplete flag that isTutorialComplete reads, invalidating only on a
     * change.
     */
    fun setTutorialInspectorComplete(value: Boolean) {
        if (tutorialComplete == value) return
        tutorialComplete = value
        invalidate()
    }

    @JvmStatic
    fun isImmersiveMode(): Boolean = immersiveMode

    fun landscapeButtonTapped() {
        // The count changes on every call, so each tap invalidates.
        landscapeButtonTapCount++
        invalidate()
    }

    fun getAlarmNotificationDisabledGuide(): TimestampOption = alarmNotificationDisabledGuide

    /** Minutes added to the device's clock to agree with the server's. */
    fun getGmtCorrectionMinutes(): Int = gmtCorrectionMinutes

    fun setGmtCorrectionMinutes(value: Int) {
        if (gmtCorrectionMinutes == value) return
        gmtCorrectionMinutes = value
        invalidate()
    }

    override fun doReadJson(json: JsonObject?) {
        // Clearing first makes the set equal the stored array instead of merging with earlier
        // marks. Elements that are not primitives are skipped.
        featuresSeen.clear()
        JsonUtil.getArray(json, "featuresSeen")?.forEach { (it as? JsonPrimitive)?.content?.let(featuresSeen::add) }
        tutorialComplete = JsonUtil.getBoolean(json, "tutorialComplete", false)
        immersiveMode = JsonUtil.getBoolean(json, "immersiveMode", false)
        landscapeButtonTapCount = JsonUtil.getInt(json, "landscapeButtonTapCount", 0)
        gmtCorrectionMinutes = JsonUtil.getInt(json, "gmtCorrectionMinutes", 0)
        // These assignments go through the observable delegates, so any value that differs from
        // the current one reaches invalidateOnChange during the read.
        installVersionCode = JsonUtil.getInt(json, "installVersionCode", -1)
        toAnimatePhotoLandscapes = JsonUtil.getBoolean(json, "toAnimatePhotoLandscapes", true)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonUtil.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonUtil.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        // Assigning through the timestamp setter invalidates GeneralOptions only when the parsed
        // time differs.
        alarmNotificationDisabledGuide.timestamp = TimeUtils.parseTime(JsonUtil.getString(json, "alarmNotificationDisabledGuide"))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // An empty set writes no key. It reads back as empty, because doReadJson clears the set
        // and skips a missing array.
        if (featuresSeen.isNotEmpty()) parent["featuresSeen"] = JsonArray(featuresSeen.map { JsonPrimitive(it) })
        JsonUtil.setBoolean(parent, "tutorialComplete", tutorialComplete, false)
        JsonUtil.setBoolean(parent, "immersiveMode", immersiveMode, false)
        // Zero counts and corrections are left out, and they read back as 0 through the fallbacks
        // in doReadJson.
        if (landscapeButtonTapCount != 0) JsonUtil.setInt(parent, "landscapeButtonTapCount", landscapeButtonTapCount)
        if (gmtCorrectionMinutes != 0) JsonUtil.setInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        // Written even at -1, so an install whose first launch was not recorded is stored
        // explicitly.
        JsonUtil.setInt(parent, "installVersionCode", installVersionCode)
        JsonUtil.setBoolean(parent, "toAnimatePhotoLandscapes", toAnimatePhotoLandscapes, true)
        JsonUtil.setBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4, false)
        JsonUtil.setBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7, false)
        JsonUtil.put(parent, "alarmNotificationDisabledGuide", TimeUtils.formatTime(alarmNotificationDisabledGuide.timestamp))
    }

    /** When something was last shown, 0 for never. */
    class TimestampOption {
        var timestamp = 0L
            set(value) {
                // The early return keeps reading or setting an equal time from invalidating.
                if (field == value) return
                field = value
                GeneralOptions.invalidate()
            }
    }
}
