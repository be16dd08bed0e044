/*
 * Abstract source of ListItem entries that exposes the items, checks emptiness, tests membership
 * by item or by name, and loads with a callback taking a ListItem.
 */
package app.list;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.Unit;

public abstract class ListProvider {
    public abstract List<ListItem> getItems();

    public abstract void loadItems(ListItem item, Function1<? super ListItem, Unit> callback);

    public abstract boolean isEmpty();

    public abstract boolean contains(ListItem item);

    public abstract boolean containsName(String name);
}
