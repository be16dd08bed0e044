/*
 * Contract for binding items to views by index and for attaching and detaching holders.
 */
package ui.binding;

import android.view.View;

import items.Item;

/**
 * General data binder.
 */
public interface ItemBinder {
  
  void bind(int index, Item vh);
  void attach(int index, ItemHolder vh);
  void bindView(View view, int index, Item vh);
  void detach(int index, ItemHolder vh);
}
