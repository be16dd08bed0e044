/*
 * Builds an activity's ActivityController; the host sets one in LibConfig.
 */
package config;

import android.app.Activity;

import controller.ActivityController;

public interface ActivityControllerFactory {
    ActivityController create(Activity activity);
}
