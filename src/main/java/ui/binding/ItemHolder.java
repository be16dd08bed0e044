package ui.binding;

/** What holds an item's view while it is bound. */
public interface ItemHolder {
}
