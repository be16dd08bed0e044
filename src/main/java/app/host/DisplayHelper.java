/*
 * Holds its own copy of the display configuration, replaced on each change.
 */
package app.host;

import android.content.res.Configuration;

import core.AppContext;

/** The display's configuration, kept current by the host. */
public class DisplayHelper {
    private Configuration configuration = new Configuration(AppContext.get().getContext().getResources().getConfiguration());

    public void onConfigurationChanged(Configuration configuration) {
        // A copy, so later edits to the caller's object leave the stored one unchanged.
        this.configuration = new Configuration(configuration);
    }
}
