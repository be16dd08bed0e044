/*
 * Checks how Signal delivers a value to its listeners. The tests cover a listener added once, a
 * listener removed by its instance, a function reference matched by an equal reference, and a
 * listener added in the middle of a dispatch. Each test records what it heard in the heard list.
 * JUnit builds a fresh SignalTest for each test method, so that list starts empty every time.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalTest {
    private val heard = ArrayList<String>()

    private fun onValue(value: String?) {
        heard.add("ref:$value")
    }

    @Test
    fun onceListenerFiresOnceAndRemovedListenerNoMore() {
        val signal = Signal<String>()
        val listener = EventListener<String> { heard.add("plain:$it") }
        signal.add(listener)
        signal.addOnce { heard.add("once:$it") }
        signal.dispatch("a")
        signal.remove(listener)
        signal.dispatch("b")
        assertEquals(listOf("plain:a", "once:a"), heard)
    }

    @Test
    fun functionReferenceIsFoundAndRemovedByAnEqualReference() {
        val signal = Signal<String>()
        // Each ::onValue expression makes a new reference object. has and remove still find the
        // listener only because Kotlin bound references to the same function on the same receiver
        // compare equal.
        signal.add(::onValue)
        assertTrue(signal.has(::onValue))
        signal.dispatch("a")
        signal.remove(::onValue)
        assertFalse(signal.has(::onValue))
        signal.dispatch("b")
        assertEquals(listOf("ref:a"), heard)
    }

    @Test
    fun listenerAddedDuringDispatchHearsTheNextOne() {
        val signal = Signal<String>()
        signal.add {
            heard.add("first:$it")
            // The late listener is added while "a" is going out, and the expected list shows it
            // hears only "b". A dispatch therefore does not reach listeners added during that same
            // dispatch.
            if (it == "a") signal.add { v -> heard.add("late:$v") }
        }
        signal.dispatch("a")
        signal.dispatch("b")
        assertEquals(listOf("first:a", "first:b", "late:b"), heard)
    }
}
