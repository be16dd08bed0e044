package rs.lib.mp.event

/** Makes an [EventListener] of a function, one object that a signal can later remove. */
object EventListeners {
    @JvmStatic
    fun <T> create(listener: (T) -> Unit): EventListener<T> = EventListener { listener(it) }
}
