package data;

/** An item that the user interface shows and binds. */
public interface DataItem {
}
