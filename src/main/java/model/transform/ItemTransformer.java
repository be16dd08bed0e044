package model.transform;

import java.util.List;

import data.DataListItem;

/**
 * Transforms model items.
 */
public interface ItemTransformer {
  
  /**
   * Transforms source items and returns new list.
   * @param source the source.
   * @return new DataListItem list.
   */
  List<DataListItem> transform(List<DataListItem> source);
}
