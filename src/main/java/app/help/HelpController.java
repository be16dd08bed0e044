/*
 * Runs a small help menu as a chain of AlertDialogs: show builds a tree of HelpPage nodes, locks
 * orientation and opens the root list, and each tap in the list opens a child page as a fresh
 * dialog that replaces the previous one. openPage is the single place that builds and shows
 * dialogs, and it picks a builder by the page's code. The back key climbs one level through the
 * parent links. Leaving help ends with unlockOrientation and a signal dispatch, either through
 * dismissAll or through the dialog's own dismiss listener. Buttons that open settings screens
 * finish the hint tour when the result comes back.
 */
package app.help;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.host.YoHost;

import app.util.UrlOpener;

import device.DeviceInfo;

import tour.HintTour;

import locale.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Signal;

import navigation.NavigationHelper;
import navigation.SettingsIntents;

import screen.HostScreen;

import platform.Analytics;

import core.Logger;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.weather.WeatherManager;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class HelpController {
  /**
   * Undoes lockOrientation; called on every path that closes help or hands control to another
   * screen.
   */
  private void unlockOrientation() {
    Logger.info("HelpController", "unlockOrientationIfPossible:");
    screen.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Node of the help menu: code picks the builder in openPage, kind 1 marks a list page showing
   * its children, and parent lets goBack climb toward the root.
   */
  private static class HelpPage {
    public int code;
    public int kind;
    public String title;
    public String label;
    public int iconRes;
    /**
     * Created by the first addChild, so leaf pages keep it null; only pages with children can go
     * through buildListPage.
     */
    private List<HelpPage> children;
    public HelpPage parent;
    
    public void addChild(HelpPage page) {
      if (children == null) {
        children = new ArrayList<HelpPage>();
      }
      children.add(page);
      // The parent link is what goBack follows; the root gets none, so its parent stays null.
      page.parent = this;
    }
    
    @Override
    public String toString() {
      // Used by the log lines in openPage and onPageDismissed.
      return super.toString() + String.format(": type=%d, title=%s", kind, title);
    }
  }
  
  private HostScreen screen;
  /**
   * Replaced on each show by createPages.
   */
  private HelpPage rootPage;
  /**
   * The page whose dialog is showing; goBack sets it to null when back is pressed on the root.
   */
  private HelpPage currentPage;
  /**
   * At most one help dialog is tracked; dismissDialog closes it and resets this to null.
   */
  private AlertDialog dialog;
  /**
   * Dispatched with null when help closes, through dismissAll or when the dialog is dismissed by
   * the user.
   */
  public Signal signal = new Signal();
  /**
   * Started in show; finished when a settings screen launched from help returns a result.
   */
  private HintTour tour;

  /**
   * Page code 2: explains why current weather may differ from outside and offers a button to
   * change the current weather source, reusing the provider layout with its provider line hidden.
   */
  private void buildCurrentPage(AlertDialog.Builder builder) {
    Location location = currentLocation();
    View v = LayoutInflater.from(screen.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);
    TextView textView = (TextView)v.findViewById(R.id.text);
    String s = 
      FeatureFlags.translate("Usually, the weather doesn't match when:") + "\n" +
      "\u2022 " + FeatureFlags.translate("The closest weather station is far away.") + "\n" +
      "\u2022 " + FeatureFlags.translate("The weather often changes during the day.");
    StationInfo stationInfo = location.getInfo().getStationInfo();
    // A null station info counts as not private; a private station replaces both the message and,
    // below, the provider name with the station's own name.
    boolean isPws = stationInfo != null && stationInfo.isPws();
    if (isPws) {
      s = 
          FeatureFlags.translate("The weather is reported from a Private Weather Station.") + " " +
          FeatureFlags.translate("This station may not be reliable.") + "\n\n" +
          FeatureFlags.translate("We strongly advise you to change the weather source.");
    }
    textView.setText(s);
    
    // Resolves the provider this location actually uses for current weather, so the label names
    // the effective source.
    String providerName = WeatherManager.getProviderName("current", location.getLocationManager().resolveProviderId(location.getId(), "current"));
    if (isPws) {
      providerName = stationInfo.getName();
    }
    TextView locationTextView = (TextView)v.findViewById(R.id.location);
    // fromHtml renders the provider in bold, giving text of the form "title. Current weather:
    // name" with the name emphasised.
    locationTextView.setText(Html.fromHtml(locationTitle() + ". " + FeatureFlags.translate("Current weather") + ": <b>" + providerName + "</b>"));
    
    TextView providerTextView = (TextView)v.findViewById(R.id.provider);
    providerTextView.setVisibility(View.GONE);
    
    Button b = (Button)v.findViewById(R.id.button);
    b.setText(FeatureFlags.translate("Change"));
    b.setOnClickListener(weatherChangeListener);
    builder.setView(v);
  }

  /**
   * Closes the dialog without its dismiss listener, releases the orientation lock before leaving,
   * then opens current weather settings with station settings turned off.
   */
  private View.OnClickListener weatherChangeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Analytics.logEvent("help_current_change", null);
      dismissDialog();
      unlockOrientation();
      Intent intent = new Intent(screen.getContext(), CurrentWeatherSettingsActivity.class);
      intent.putExtra("allow_station_settings", false);
      NavigationHelper nav = screen.getNavigationHelper();
      // addOnce keeps the handler to this one launch; on return the screen is reset so the new
      // source is picked up, and the tour is finished.
      nav.resultSignal.addOnce(result -> onResult(result));
      nav.launch(screen, intent);
    }

    private void onResult(NavigationHelper.Result result) {
      screen.reset();
      tour.finish();
    }
  };

  /**
   * Same flow as weatherChangeListener, but opens the general settings intent for changing the
   * forecast source.
   */
  private View.OnClickListener forecastChangeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Analytics.logEvent("help_forecast_change", null);
      dismissDialog();
      unlockOrientation();
      Intent intent = SettingsIntents.createIntent(null);
      NavigationHelper nav = screen.getNavigationHelper();
      nav.resultSignal.addOnce(result -> onResult(result));
      nav.launch(screen, intent);
    }

    private void onResult(NavigationHelper.Result result) {
      screen.reset();
      tour.finish();
    }
  };

  /**
   * dismissAll unlocks orientation and dispatches signal before location search opens in help's
   * place.
   */
  private View.OnClickListener wrongLocationListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Analytics.logEvent("help_wrong_location_search_home", null);
      dismissAll();
      screen.openLocationSearch(true);
    }
  };


  /**
   * Page code 3: same layout and steps as buildCurrentPage, but resolves the forecast provider and
   * has no private-station case.
   */
  private void buildForecastPage(AlertDialog.Builder builder) {
    Location location = currentLocation();
    View v = LayoutInflater.from(screen.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);
    TextView textView = (TextView)v.findViewById(R.id.text);
    String message =
      FeatureFlags.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" +
      FeatureFlags.translate("If the weather forecast is constantly wrong, try to change the weather service.");
    textView.setText(message);
    
    String providerName = WeatherManager.getProviderName("forecast", location.getLocationManager().resolveProviderId(location.getId(), "forecast"));
    TextView locationTextView = (TextView)v.findViewById(R.id.location);
    locationTextView.setText(Html.fromHtml(locationTitle() + ". " + FeatureFlags.translate("Weather forecast") + ": <b>" + providerName + "</b>"));
    
    TextView providerTextView = (TextView)v.findViewById(R.id.provider);
    providerTextView.setVisibility(View.GONE);
    
    Button b = (Button)v.findViewById(R.id.button);
    b.setText(FeatureFlags.translate("Change"));
    b.setOnClickListener(forecastChangeListener);
    builder.setView(v);
  }

  /**
   * Requires a page with children, since children is read without a null check.
   */
  private void buildListPage(AlertDialog.Builder builder, HelpPage helpPage) {
    final List<CharSequence> titles = new ArrayList<>();
    for(HelpPage page: helpPage.children) {
      titles.add(page.title);
    }
    CharSequence[] items = titles.toArray(new CharSequence[titles.size()]);
    
    final HelpPage page = helpPage;
    // Rows are read straight from page.children, so they appear in the order addChild was called.
    BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
        return page.children.size();
      }

      @Override
      public HelpPage getItem(int position) {
        return page.children.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates a row only when the ListView has no recycled view to reuse.
        if (v == null) {
          v = LayoutInflater.from(screen.getHostActivity()).inflate(R.layout.help_page_list_item, parent, false);
        }
        HelpPage page = getItem(position);
        TextView textView = (TextView)v.findViewById(R.id.title);
        textView.setText(page.label);
        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        // INVISIBLE rather than GONE keeps the icon's space, so a row with no icon, such as code
        // 5, stays aligned with the others.
        icon.setVisibility(page.iconRes == 0 ? View.INVISIBLE : View.VISIBLE);
        if (page.iconRes > 0) {
          icon.setImageResource(page.iconRes);
        }
        return v;
      }
    };

    View v = LayoutInflater.from(screen.getHostActivity()).inflate(R.layout.help_page_list, null);
    ListView listView = (ListView)v.findViewById(R.id.list);
    listView.setAdapter(adapter);
    // A tap opens the child at that position, and openPage replaces this dialog with the child's.
    listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(page, parent, view, position, id));
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    builder.setView(v);

    // The root page also offers the "Report issue" action
    if (page.code == 100) {
      View actionSection = v.findViewById(R.id.action_section);
      actionSection.setVisibility(View.VISIBLE);
      actionSection.setOnClickListener(view -> onReportIssue(view));
      ((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_send_grey600_24dp);
      ((TextView)v.findViewById(R.id.title)).setText(FeatureFlags.translate("Report issue"));
    }
  }

  /**
   * Builds the tree: a root list (code 100, kind 1) with leaves 2 and 3 every time, 4 only when
   * geolocation is enabled and 5 only when FeatureFlags.isRussian is true; with geolocation off in
   * another locale the root lists two entries.
   */
  private void createPages() {
    HelpPage root = new HelpPage();
    rootPage = root;
    root.code = 100;
    root.kind = 1;
    root.title = FeatureFlags.translate("What happened?");
    
    String s = FeatureFlags.translate("Weather on screen doesn't match weather outside");
    HelpPage page = new HelpPage();
    page.code = 2;
    page.kind = 2;
    page.title = s;
    page.label = s;
    page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
    root.addChild(page);
    
    s = FeatureFlags.translate("Forecast doesn't come true");
    page = new HelpPage();
    page.code = 3;
    page.kind = 2;
    page.title = s;
    page.label = s;
    page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
    root.addChild(page);
    
    boolean geoLocationExists = YoHost.getInstance().getModel().getLocationManager().isGeoLocationEnabled();
    if (geoLocationExists) {
      s = FeatureFlags.translate("Location is wrong");
      page = new HelpPage();
      page.code = 4;
      page.kind = 2;
      page.title = s;
      page.label = s;
      page.iconRes = R.drawable.ic_my_location_grey_24dp;
      root.addChild(page);
    }

    if (FeatureFlags.isRussian()) {
      // A fixed literal rather than a translate call, as the entry appears only under that locale
      // check; it sets no icon.
      s = "Виджет не обновляется";
      page = new HelpPage();
      page.code = 5;
      page.kind = 2;
      page.title = s;
      page.label = s;
      root.addChild(page);
    }
  }

  /**
   * Page code 4: short text plus a button that leads to manual location search.
   */
  private void buildWrongLocationPage(AlertDialog.Builder builder) {
    View v = LayoutInflater.from(screen.getHostActivity()).inflate(R.layout.help_page_text_with_action, null);
    TextView textView = (TextView)v.findViewById(R.id.text);
    String message =
      FeatureFlags.translate("Unfortunately, automatic location search may be incorrect.") + "\n\n" +
      FeatureFlags.translate("Try to find your place manually.");
    textView.setText(message);
    
    Button b = (Button)v.findViewById(R.id.button);
    b.setText(FeatureFlags.translate("Find your location"));
    b.setOnClickListener(wrongLocationListener);
    builder.setView(v);
  }

  /**
   * Drops the host screen; most methods here reach it, so call this only once help is closed.
   */
  public void detach() {
    screen = null;
  }

  private void dismissAll() {
    dismissDialog();
    // The dialog's dismiss listener was cleared, so help's close unlocks orientation here.
    unlockOrientation();
    signal.dispatch(null);
  }

  /**
   * Safe to call when nothing is shown; resetting dialog makes repeated calls no-ops.
   */
  private void dismissDialog() {
    if (dialog != null) {
      // Clearing the listener first keeps a programmatic close from unlocking orientation or
      // dispatching signal; callers decide those steps.
      dialog.setOnDismissListener(null);
      dialog.dismiss();
      dialog = null;
    }
  }

  private Location currentLocation() {
    return screen.getController().getLocationContext().getLocation();
  }

  private String locationTitle() {
    return screen.getController().getLocationContext().getLocation().getInfo().formatTitle();
  }

  /**
   * Moves one level up; on the root it only clears currentPage and leaves the dialog for the
   * platform's back handling to close.
   */
  private void goBack() {
    if (currentPage == null) return;
      HelpPage page = currentPage.parent;
      if (page == null) {
        currentPage = null;
      } else {
        openPage(page);
      }
  }

  private void onListItemClick(final HelpPage page, AdapterView<?> parent, View view, int position, long id) {
    openPage(page.children.get(position));
  }

  /**
   * Help closes fully before the issue reporter opens.
   */
  private void onReportIssue(View view) {
    Analytics.logEvent("report_issue", null);

    dismissAll();
    screen.getIssueReporter().open();
  }

  /**
   * Signals that help is over when the user dismisses the dialog; a programmatic close never
   * reaches here because dismissDialog clears the listener first.
   */
  private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      signal.dispatch(null);
    }
  };

  /**
   * Acts on key up only, so one press moves one level. Returning false lets the dialog handle back
   * too; on the root that closes it, and as currentPage is null by then, onPageDismissed unlocks
   * orientation.
   */
  private boolean onDialogKey(DialogInterface dialogI, int keyCode, KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      goBack();
    }
    return false;
  }

  /**
   * Unlocks only when the dismissed dialog belongs to the tracked page or no page is tracked.
   */
  private void onPageDismissed(HelpPage page, DialogInterface dialogI) {
    Logger.infoFormat("HelpController", "onDismiss: %s", page);
    if (currentPage == page || currentPage == null) {
      unlockOrientation();
    }
  }

  /**
   * Does nothing where DeviceInfo reports orientation cannot be locked. USER_PORTRAIT exists from
   * API 18 (JELLY_BEAN_MR2), so older devices get plain PORTRAIT.
   */
  private void lockOrientation() {
    if (DeviceInfo.Companion.canLockOrientation()) {
      Logger.info("HelpController", "lockOrientation:");
      Activity activity = screen.getHostActivity();
      int currentapiVersion = android.os.Build.VERSION.SDK_INT;
      if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
      }
    }
  }

  private void openPage(final HelpPage page) {
    Logger.infoFormat("HelpController", "openPage: %s", page);
    // The previous page's dialog goes first, without its listener, so switching pages neither
    // unlocks orientation nor dispatches signal.
    dismissDialog();
    
    // Code 5 shows no dialog: it opens a web page and ends help.
    if (page.code == 5) {
      Analytics.logEvent("help_widget_update_problem", null);
      UrlOpener.open("https://help.example/widget-not-updating");
      dismissAll();
      return;
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(screen.getHostActivity());
    // The title is set only when present; every page built by createPages has one.
    if (!TextUtils.isEmpty(page.title)) {
      builder.setTitle(page.title);
    }
    
    if (page.code == 2) {
      Analytics.logEvent("help_current", null);
      buildCurrentPage(builder);
    }
    else if (page.code == 3) {
      Analytics.logEvent("help_forecast", null);
      buildForecastPage(builder);
    }
    else if (page.code == 4) {
      Analytics.logEvent("help_wrong_location", null);
      buildWrongLocationPage(builder);
    }
    else if (page.kind == 1) {
      buildListPage(builder, page);
    }
    
    builder.setOnKeyListener((dialogI, keyCode, event) -> onDialogKey(dialogI, keyCode, event));
    dialog = builder.create();
    // A dialog holds a single dismiss listener, so both handlers run from one
    dialog.setOnDismissListener(dialogI -> {
      onPageDismissed(page, dialogI);
      dismissListener.onDismiss(dialogI);
    });
    // Assigned before show so goBack and onPageDismissed compare against this page.
    currentPage = page;
    dialog.show();
  }

  /**
   * Order matters: the tour starts first so settings results can finish it, and the tree is
   * rebuilt so geolocation and locale checks are current before the root opens.
   */
  public void show() {
    Analytics.logEvent("help_open", null);
    tour = new HintTour();
    tour.start();
    createPages();
    lockOrientation();
    openPage(rootPage);
  }

  public HelpController(HostScreen screen) {
    this.screen = screen;
  }
}
