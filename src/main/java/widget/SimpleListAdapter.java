package widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A list of items, each shown by its title in the text view of a row layout, each carrying a value
 * that the list's click handler reads back through {@link #getItem}.
 */
public class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {
    public SimpleListAdapter(Context context, int rowLayoutId, int textViewId, Item[] items) {
        // ArrayAdapter shows each item's toString, which is the title, in the view with
        // textViewId.
        super(context, rowLayoutId, textViewId, items);
    }

    /** A row: the title shown, the value picked. */
    public static class Item {
        public final String title;
        /**
         * The value is never shown; only the click handler reads it back.
         */
        public final String value;

        public Item(String title, String value) {
            this.title = title;
            this.value = value;
        }

        /** The text the adapter shows. */
        @Override
        public String toString() {
            return title;
        }
    }
}
