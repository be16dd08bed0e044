package ui.control;

import data.DataItem;

/**
 * Interface to implement for objects interested in UI item clicks.
 */
public interface ItemListener {
  /**
   * The type tells listeners which kind of click on the item occurred.
   */
  void onItemClick(int type, DataItem item);
}
