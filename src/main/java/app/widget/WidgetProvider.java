/*
 * Receives the platform's home-screen widget callbacks and forwards them, once YoHost is ready, to
 * per-widget WidgetController objects kept in the host's WidgetRegistry. Each callback defers
 * through runWhenReady to a private run method, which calls a public apply or handle method.
 * Updates create and start controllers, option changes forward new sizes, deletions dispose
 * controllers and drop them from the registry and WidgetStore, and other intents go to the
 * matching controller. The update and delete paths write WidgetStore once after all the widgets
 * are handled.
 */
package app.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.host.YoHost;

import core.ErrorReporter;

import core.AppContext;
import core.Logger;

import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetController;
import yo.widget.WidgetStore;

public class WidgetProvider extends AppWidgetProvider {
  /**
   * Passed to createController, so new controllers know which provider subclass they came from.
   */
  protected int providerId;
  public static String[] widgetTypes = new String[] { "empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small" };

  /**
   * Each concrete provider subclass supplies its own id.
   */
  protected WidgetProvider(int providerId) {
    if (Logger.enabled) {
      Logger.debug("WidgetProvider(), providerId=" + providerId);
    }

    this.providerId = providerId;
  }

  @Override
  public void onDisabled(Context context) {
  }

  @Override
  public void onEnabled(Context context) {
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId, Bundle newOptions) {
    YoHost host = YoHost.getInstance();
    // Work is deferred until the host is ready; the other callbacks below follow the same pattern.
    host.runWhenReady(() -> runOptionsChanged(context, appWidgetManager, appWidgetId, newOptions));
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    YoHost host = YoHost.getInstance();
    host.runWhenReady(() -> runDeleted(context, appWidgetIds));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Logger.enabled) {
      Logger.verbose("WidgetProvider", "onReceive: %s", intent);
    }

    // super.onReceive routes standard widget broadcasts to the callbacks above, which defer on
    // their own; handleReceive still runs for the same intent afterward.
    super.onReceive(context, intent);
    YoHost host = YoHost.getInstance();
    host.runWhenReady(() -> runReceive(context, intent));
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    YoHost host = YoHost.getInstance();
    host.runWhenReady(() -> runUpdate(context, appWidgetManager, appWidgetIds));
  }

  private void runOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    applyOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  private void runDeleted(Context context, int[] appWidgetIds) {
    applyDeleted(context, appWidgetIds);
  }

  private void runReceive(Context context, Intent intent) {
    handleReceive(context, intent);
  }

  private void runUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    applyUpdate(context, appWidgetManager, appWidgetIds);
  }

  private void handleReceive(Context context, Intent intent) {
    WidgetRegistry widgetRegistry = YoHost.getInstance().getWidgetRegistry();
    Bundle extras = intent.getExtras();
    // Intents without extras carry no widget id, so there is nothing to route.
    if (extras == null) return;

    // getInt returns 0 when the id extra is absent, and a lookup with it finds no controller
    // unless one is registered under 0.
    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    String action = intent.getAction();
    // The removal action is matched ignoring case and goes through onDeleted, so the deletion is
    // deferred again.
    if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(action)) {
      onDeleted(context, new int[]{appWidgetId});
      return;
    }
    WidgetController widgetController = widgetRegistry.getController(appWidgetId);
    Logger.debug("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + appWidgetId + ", widgetController=" + widgetController);
    if (widgetController != null) {
      String resolvedId = widgetController.getWidget().getLocation().getResolvedId();
      // Without location info the intent is dropped: the gap is reported, a download is started,
      // and a later intent is needed to reach the controller.
      if (LocationInfoCollection.getOrNull(resolvedId) == null) {
        ErrorReporter.setKey("resolvedId", resolvedId);
        ErrorReporter.report(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
        DownloadLocationInfoWorker.start(resolvedId, "WidgetProvider");
        return;
      }
      widgetController.onNewIntent(intent);
    }
  }

  public void applyOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    WidgetRegistry widgetRegistry = YoHost.getInstance().getWidgetRegistry();
    // Nothing is applied until the registry is ready.
    if (!widgetRegistry.isReady()) return;

    // These sizes are only logged; the controller reads them itself from newOptions.
    int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

    if (Logger.enabled) {
      Logger.debug("onAppWidgetOptionsChanged(), " +
              "minWidth=" + minWidth + ", maxWidth=" + maxWidth +
              ", minHeight=" + minHeight + ", maxHeight=" + maxHeight +
              ", density=" + displayMetrics.density);
    }

    WidgetController widgetController = widgetRegistry.getController(appWidgetId);
    if (widgetController != null) {
      widgetController.onOptionsChanged(newOptions);
    }
  }

  public void applyDeleted(Context context, int[] appWidgetIds) {
    if (Logger.enabled) {
      Logger.debug("WidgetProvider.onDeleted()");
    }

    WidgetStore widgetStore = YoHost.getInstance().getModel().getWidgetStore();
    // Each id is handled on its own; an id with no controller is skipped without stopping the
    // rest.
    for (int appWidgetId : appWidgetIds) {
      if (Logger.enabled) {
        Logger.debug("widget deleted, id=" + appWidgetId);
      }
      WidgetRegistry widgetRegistry = YoHost.getInstance().getWidgetRegistry();
      WidgetController widgetController = widgetRegistry.getController(appWidgetId);
      if (widgetController == null) {
        Logger.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetId + ", skipped");
        continue;
      }
      // The controller leaves the registry before it is disposed, then its stored entry and any
      // orientation listener are removed.
      widgetRegistry.remove(appWidgetId);
      widgetController.dispose();
      widgetStore.remove(appWidgetId);
      if (widgetController instanceof YoHost.OrientationListener) {
        YoHost.getInstance().removeOrientationListener((YoHost.OrientationListener)widgetController);
      }
    }
    // The store and options are written once after the loop, even when every id was skipped.
    widgetStore.apply();
    YoModel.options.invalidate();
  }

  public void applyUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    WidgetRegistry widgetRegistry = YoHost.getInstance().getWidgetRegistry();
    // Returns without work until the registry is ready.
    if (!widgetRegistry.isReady()) return;

    if (Logger.enabled) {
      Logger.debug("WidgetProvider.onUpdateAfterHostReady(), Host=" + YoHost.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
    }

    for (int appWidgetId : appWidgetIds) {
      WidgetController widgetController = widgetRegistry.getController(appWidgetId);
      if (widgetController == null) {
        // Creates a controller for a widget the registry does not know yet; a null result means
        // this widget cannot be handled and is skipped.
        widgetController = widgetRegistry.createController(AppContext.getInstance().getContext(), providerId, appWidgetId);
        if (widgetController == null) {
          Logger.debug("widgetController is null, skipped");
          continue;
        }
      }
      // A running controller only refreshes its views if idle; a new or stopped one is started.
      if (widgetController.isStarted()) {
        widgetController.refreshViewsIfIdle();
      } else {
        widgetController.start();
        if (Logger.enabled) {
          Logger.debug("WidgetProvider.onUpdate(), widgetId=" + appWidgetId);
        }
      }
    }
    // The store is written once after all ids are processed.
    YoHost.getInstance().getModel().getWidgetStore().apply();
  }
}
