package data;

/** An item of a list that a transformer turns into another list. */
public interface DataListItem {
}
