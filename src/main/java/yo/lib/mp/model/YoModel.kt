package yo.lib.mp.model

import core.AppContext
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.weather.MomentWeather

/**
 * The model every screen reads: options, settings, the licence, the landscapes and the remote
 * config. The host gives it its options and remote config before [start].
 */
object YoModel {
    @JvmField
    var store = Store.PLAY_STORE
    @JvmField
    var edition = Edition.FREE
    @JvmField
    var debugWeather: MomentWeather? = null

    /** The options, kept in options.json in the app's files folder. */
    lateinit var options: Options

    /**
     * Like options, this must be set before it is read. A lateinit property read too early throws.
     */
    lateinit var remoteConfig: YoRemoteConfig

    @JvmField
    val ad = YoAdvertisingModel()

    val licenseManager = LicenseManager()
    val landscapeManager = LandscapeManager()
    @JvmField
    val landscapeRepo = LandscapeRepository()
    val appdataRepo = AppdataRepository()

    /** The key-value settings, kept in settings.json in the app's files folder. */
    @JvmStatic
    val settings: Settings by lazy {
        // Made and loaded on first access, which needs AppContext by then.
        Settings(AppContext.get().context.filesDir.path + "/settings.json").also { it.load() }
    }

    @JvmStatic
    fun isFree(): Boolean = licenseManager.isFree

    @JvmStatic
    fun start() {
        // Only the landscape repository is started here.
        landscapeRepo.start()
    }
}
