package locale

import android.text.TextUtils
import android.view.View
import core.AppContext
import java.util.Locale
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Translation and locale. Texts are looked up by their English key; with no translations shipped,
 * the key itself is the text. Templates take their arguments as {0}, {1}, ...
 */
object FeatureFlags {
    /** Dispatched when the locale changes. */
    @JvmField
    val localeChange = Signal<Event>()

    /**
     * Read once, when the object is first used. Later changes to the default locale are not seen
     * here, nor in isRtl.
     */
    private val locale: Locale = Locale.getDefault()

    /** Whether the locale's language is written right to left. */
    @JvmField
    var isRtl = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL

    /** The HUD's newer layout, with the indicators on the left: off in this edition. */
    @JvmField
    var isNewHud = false

    /**
     * No translations are shipped, so the key comes back unchanged.
     */
    @JvmStatic
    fun translate(key: String): String = key

    @JvmStatic
    fun format(template: String, vararg args: Any?): String {
        var text = translate(template)
        // Placeholders are replaced in order. Example: format("{0} of {1}", 3, 5) gives "3 of 5".
        // A null argument becomes "null", and a placeholder with no argument stays as written.
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }

    /** What a rewarded video gives: a landscape unlocked for [days] days. */
    @JvmStatic
    fun getRewardedVideoDescription(days: Int): String = format("Watch a video and use the landscape for {0} days", days)

    @JvmStatic
    fun getRewardedVideoButtonLabel(): String = translate("Watch video")

    /** The locale as a language tag, such as "en-US". */
    @JvmStatic
    fun getLocale(): String = locale.toLanguageTag()

    /** The language of a language tag, such as "en" for "en-US". */
    @JvmStatic
    fun getLanguage(locale: String): String = Locale.forLanguageTag(locale).language

    /**
     * Compares the language only, so every region of Russian counts.
     */
    @JvmStatic
    fun isRussian(): Boolean = locale.language == "ru"

    @JvmStatic
    fun getAppName(): String {
        // The label from the app's manifest, as the launcher shows it.
        val context = AppContext.get().context
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    /** The switch of the features on trial; off in this build. */
    @JvmField
    var enabled = false

    // the other spellings that callers use
    @JvmStatic fun localize(key: String): String = translate(key)
    /**
     * All of these route to translate, so they return the key unchanged.
     */
    @JvmStatic fun get(key: String): String = translate(key)
    @JvmStatic fun getString(key: String): String = translate(key)
    @JvmStatic fun string(key: String): String = translate(key)
    @JvmStatic fun formatString(template: String, vararg args: Any?): String = format(template, *args)
}
