/*
 * Checks the ListUtils search and iteration helpers through their callback classes. Matcher and
 * IndexedAction read inherited item and index fields instead of taking arguments, so ListUtils
 * fills in those fields before each call.
 */
package util.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ListUtilsTest {

    /**
     * matches takes no argument, so it tests the item field that ListUtils sets before calling it.
     */
    private static ListUtils.Matcher<String> startsWith(String prefix) {
        return new ListUtils.Matcher<String>() {
            @Override
            protected boolean matches() {
                return item.startsWith(prefix);
            }
        };
    }

    @Test
    public void findAndIndexOfReturnTheFirstMatch() {
        List<String> list = Arrays.asList("apple", "banana", "blueberry");
        // Both "banana" and "blueberry" start with "b"; find returns the first and indexOf gives
        // its position, 1. With no match the results are null and -1.
        assertEquals("banana", ListUtils.find(list, startsWith("b")));
        assertEquals(1, ListUtils.indexOf(list, startsWith("b")));
        assertNull(ListUtils.find(list, startsWith("c")));
        assertEquals(-1, ListUtils.indexOf(list, startsWith("c")));
    }

    @Test
    public void forEachIndexedHandsItemAndIndexToTheAction() {
        List<String> seen = new ArrayList<>();
        ListUtils.IndexedAction<String> action = new ListUtils.IndexedAction<String>() {
            @Override
            public void run() {
                seen.add(index + ":" + item);
            }
        };
        // The action sees each item with its zero-based index, in list order.
        ListUtils.forEachIndexed(Arrays.asList("a", "b"), action);
        assertEquals(Arrays.asList("0:a", "1:b"), seen);
    }
}
