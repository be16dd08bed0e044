package rs.lib.mp.event

/**
 * A list of listeners that [dispatch] calls in the order they were added. Listeners come as
 * [EventListener]s or as Kotlin functions; a function reference is removed by an equal reference.
 * A listener added with [addOnce] is removed before its first call.
 *
 * With [threadSafe], listeners may be added, removed and called from several threads.
 */
open class Signal<T> @JvmOverloads constructor(private val threadSafe: Boolean = false) {
    /**
     * once marks a listener that leaves at its first dispatch.
     */
    private class Entry(val listener: Any, val once: Boolean)

    /**
     * A list, not a set: a listener added twice is called twice, and remove takes out one entry.
     */
    private val entries = ArrayList<Entry>()

    fun add(listener: EventListener<in T>) = addEntry(listener, false)

    @JvmName("addFunction")
    fun add(listener: (T) -> Unit) = addEntry(listener, false)

    fun addOnce(listener: EventListener<in T>) = addEntry(listener, true)

    @JvmName("addOnceFunction")
    fun addOnce(listener: (T) -> Unit) = addEntry(listener, true)

    fun remove(listener: EventListener<in T>) = removeEntry(listener)

    @JvmName("removeFunction")
    fun remove(listener: (T) -> Unit) = removeEntry(listener)

    fun has(listener: EventListener<in T>): Boolean = hasEntry(listener)

    @JvmName("hasFunction")
    fun has(listener: (T) -> Unit): Boolean = hasEntry(listener)

    fun removeAll() {
        lock { entries.clear() }
    }

    /** Calls each listener with [value]; listeners added or removed meanwhile take effect next time. */
    @JvmOverloads
    fun dispatch(value: T? = null) {
        // Copied under the lock and called outside it, so listeners may add or remove during
        // dispatch without changing this run.
        val snapshot = lock {
            val list = ArrayList(entries)
            // Once-entries leave before any call, so a listener dispatching again does not reach
            // them twice.
            entries.removeAll { it.once }
            list
        }
        for (entry in snapshot) {
            @Suppress("UNCHECKED_CAST")
            when (val l = entry.listener) {
                is EventListener<*> -> (l as EventListener<in T?>).onEvent(value)
                else -> (l as (T?) -> Unit).invoke(value)
            }
        }
    }

    /**
     * Dispatches null.
     */
    fun emit() = dispatch(null)

    // the other spellings that callers use
    fun addListener(listener: EventListener<in T>) = add(listener)
    @JvmName("addListenerFunction")
    fun addListener(listener: (T) -> Unit) = add(listener)
    fun subscribe(listener: EventListener<in T>) = add(listener)
    @JvmName("subscribeFunction")
    fun subscribe(listener: (T) -> Unit) = add(listener)
    fun listen(listener: (T) -> Unit) = add(listener)
    fun listen(listener: EventListener<in T>) = add(listener)
    fun observe(listener: (T) -> Unit) = add(listener)
    fun observe(listener: EventListener<in T>) = add(listener)
    fun once(listener: EventListener<in T>) = addOnce(listener)
    @JvmName("onceFunction")
    fun once(listener: (T) -> Unit) = addOnce(listener)
    fun removeListener(listener: EventListener<in T>) = remove(listener)
    @JvmName("removeListenerFunction")
    fun removeListener(listener: (T) -> Unit) = remove(listener)
    fun unsubscribe(listener: EventListener<in T>) = remove(listener)
    @JvmName("unsubscribeFunction")
    fun unsubscribe(listener: (T) -> Unit) = remove(listener)
    fun hasListener(listener: EventListener<in T>): Boolean = has(listener)
    fun clearListeners() = removeAll()
    /**
     * Clears the listeners only; the signal can still be used afterwards.
     */
    fun dispose() = removeAll()

    private fun addEntry(listener: Any, once: Boolean) {
        lock { entries.add(Entry(listener, once)) }
    }

    private fun removeEntry(listener: Any) {
        lock {
            // Equality, not identity: an equal function reference matches, a fresh lambda does
            // not.
            val i = entries.indexOfFirst { it.listener == listener }
            if (i != -1) entries.removeAt(i)
        }
    }

    private fun hasEntry(listener: Any): Boolean = lock { entries.any { it.listener == listener } }

    /**
     * Without threadSafe no lock is taken, so the signal belongs to one thread.
     */
    private inline fun <R> lock(block: () -> R): R = if (threadSafe) synchronized(entries) { block() } else block()
}
