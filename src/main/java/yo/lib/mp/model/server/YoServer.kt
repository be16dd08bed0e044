package yo.lib.mp.model.server

/**
 * The addresses of the program's servers. They are settings: a build or a run on another machine
 * points them elsewhere.
 */
object YoServer {
    /** The weather server, with the trailing slash. */
    @JvmField
    var weatherUrl = "http://weather.example/api/"

    /** The landscape file server, with the trailing slash. */
    @JvmField
    var landscapeUrl = "http://landscape.example/"
}
