package items;

/** An item that a binder binds. */
public interface Item {
}
