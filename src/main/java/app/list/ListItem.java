package app.list;

/** An item of a list that a list provider supplies. */
public interface ListItem {
}
