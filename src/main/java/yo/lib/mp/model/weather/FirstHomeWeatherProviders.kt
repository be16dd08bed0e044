package yo.lib.mp.model.weather

/** The weather providers, by request ("current", "forecast"), the server used for the first home. */
class FirstHomeWeatherProviders(val firstHomeId: String) {
    val providerIds = HashMap<String, String?>()

    fun setProvider(tag: String, providerId: String?) {
        // A null id is stored as an entry. Requests read it as the server's choice.
        providerIds[tag] = providerId
    }
}
