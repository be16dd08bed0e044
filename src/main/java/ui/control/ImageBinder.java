package ui.control;

import android.widget.ImageView;

import data.DataItem;

/**
 * Binds items and their images.
 */
public interface ImageBinder {
  /**
   * Callers should check canBind before bind or bindImage for the same position.
   */
  boolean canBind(int position, DataItem item);
  void bind(int position, DataItem item);
  void bindImage(int position, DataItem item, ImageView view);
  void unbind(DataItem vh);
  /** The item was bound to a row. */
  void bindItem(DataItem item);
  void onClick(int position, DataItem item);
  boolean onLongClick(int position, DataItem item);
}
