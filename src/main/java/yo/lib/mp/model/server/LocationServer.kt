package yo.lib.mp.model.server

/**
 * The location server, which tells of a place by its id (GET <url>location?id=<id>&cid=<params>);
 * the host gives the parameters each request carries. The address is a setting.
 */
object LocationServer {
    @JvmField
    var url = "http://location.example/api/"

    /**
     * Null until the host sets one.
     */
    @JvmField
    var paramsProvider: ParamsProvider? = null

    /**
     * A fun interface, so a lambda can serve as the provider.
     */
    fun interface ParamsProvider {
        fun getParams(): String
    }
}
