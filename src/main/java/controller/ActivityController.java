package controller;

import android.app.Activity;

/** The platform services that belong to one activity. */
public class ActivityController {
    /**
     * A strong reference, so holding the controller holds the activity.
     */
    public final Activity activity;

    public ActivityController(Activity activity) {
        this.activity = activity;
    }
}
