package yo.lib.mp.model.server

import yo.lib.mp.model.options.GeneralSettings

/**
 * The addresses of the program's servers. They are settings: a build or a run on another machine
 * points them elsewhere.
 */
object YoServer {
    /** The weather server, with the trailing slash. */
    @JvmField
    var weatherUrl = "http://weather.example/api/"

    /** The landscape server (files, and its API under api/), with the trailing slash. */
    @JvmField
    var landscapeUrl = "http://landscape.example/"

    /** The app data server (water packs and textures, sounds), with the trailing slash. */
    @JvmField
    var appdataUrl = "https://appdata.skyapp.example/"

    /** The comments server (commenters and the comments of landscapes), with the trailing slash. */
    @JvmField
    var commentsUrl = "http://comments.example/"

    /** The radar tile server, with the trailing slash. */
    @JvmField
    var radarUrl = "http://radar.example/"

    /** The id that the servers know this installation by. */
    @JvmStatic
    val clientId: String
        get() = GeneralSettings.clientId

    /** An app data address that the code names, on the app data server that [appdataUrl] sets. */
    @JvmStatic
    fun resolveAppdataUrl(url: String): String = url.replace(Regex("^https?://appdata\\.skyapp\\.example/"), appdataUrl)
}
