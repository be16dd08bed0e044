package util.list;

import java.util.List;

/**
 * This is "List" utils.
 */
public class ListUtils {
  
  /**
   * Finds element in the list using matcher.
   *
   * @param list where to search element.
   * @param matcher tests each element.
   * @param <T> the element class.
   * @return found element or null.
   */
  public static <T> T find(List<T> list, Matcher<T> matcher) {
    // The size is read once, so the list must not change length while the matcher runs.
    for (int i = 0, cnt = list.size(); i < cnt; i++) {
      // One matcher instance is reused; after a miss its item holds the last element tested.
      matcher.item = list.get(i);
      if (matcher.matches()) return matcher.item;
    }
    
    return null;
  }
  
  /**
   * Finds element index in the list using matcher.
   *
   * @param list where to search element index.
   * @param matcher tests each element.
   * @param <T> the element class.
   * @return index of found element or -1.
   */
  public static final <T> int indexOf(List<T> list, Matcher<T> matcher) {
    // A null list throws here; an empty list returns -1.
    for (int i = 0, cnt = list.size(); i < cnt; i++) {
      matcher.item = list.get(i);
      if (matcher.matches()) return i;
    }
    
    return -1;
  }
  
  /**
   * Iterates through the list calling indexed items action.
   *
   * @param list where to hold items.
   * @param action action to call for each item passing its list index.
   * @param <T> the item class.
   */
  public static final <T> void forEachIndexed(
      List<T> list,
      IndexedAction<T> action
  ) {
    for (int i = 0, cnt = list.size(); i < cnt; i++) {
      // Item and index are set on the shared action before each run, so run reads them from its
      // own fields.
      action.item = list.get(i);
      action.index = i;
      action.run();
    }
  }
  
  /**
   * Object matches something.
   */
  public static abstract class Matcher<E> {
  
    /**
     * Item to match.
     */
    public E item;
  
    public E getItem() {
      return this.item;
    }
  
    /**
     * @return true if item matches.
     */
    protected abstract boolean matches();
  }
  
  /**
   * Index stays -1 until the first run; after a loop it keeps the last index visited.
   */
  public static abstract class IndexedAction<E> implements Runnable {
  
    /**
     * Current item.
     */
    public E item;
  
    /**
     * Current index.
     */
    public int index = -1;
  
    public E getItem() {
      return this.item;
    }
  }
}
