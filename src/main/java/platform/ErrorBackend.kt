package platform

/** The crash-reporting service behind [core.ErrorReporter]. */
interface ErrorBackend {
    /**
     * The key and value go to the service as given.
     */
    fun setKey(key: String, value: String)

    fun report(e: Throwable)
}
