/*
 * Hosts the alarm list fragment on a screen with a toolbar. start and startWithUri launch it with
 * FLAG_ACTIVITY_CLEAR_TOP, optionally passing an alarm URI as intent data. onCreateContent sets
 * the layout and title, makes the toolbar transparent with an up arrow that acts as back, and sets
 * the fragment's header text. On the first app launch it also seeds one disabled alarm when no
 * alarms exist.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.host.YoHost;

import app.ui.activity.BaseHostActivity;

import alarm.Alarms;

import deskclock.AlarmListFragment;

import locale.FeatureFlags;

import yo.lib.mp.model.options.GeneralSettings;

import yo.app.R;

public class AlarmListActivity extends BaseHostActivity<Fragment> {

    public AlarmListActivity() {
        super(YoHost.getInstance().mainThreadRunner, R.id.content);
    }

    /**
     * Builds the seeded alarm: 08:00, disabled, no vibration, empty label, the provider's ringtone
     * URI, and not deleted after use.
     */
    private void addDefaultAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", 8);
        values.put("minutes", 0);
        values.put("daysofweek", 31);
        values.put("enabled", 0);
        values.put("vibrate", 0);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", 0);
        Alarms.addAlarm(values);
    }


    public static void start(Activity activity) {
        startWithUri(activity, null);
    }

    public static void startWithUri(Activity activity, Uri alarmUri /*can be null*/) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        // CLEAR_TOP brings an existing instance forward and clears activities above it instead of
        // stacking another copy.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (alarmUri != null) {
            intent.setData(alarmUri);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.alarms_list);
        setTitle("YoWindow " + FeatureFlags.get("Alarm Clock"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        // Alpha 00 makes the toolbar fully transparent so the layout behind shows through.
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        AlarmListFragment.setHeaderText(FeatureFlags.get("Wake up to the sounds of YoWindow"));
        // Only on the very first app launch, and only while there is no alarm.
        if (GeneralSettings.getLaunchCount() == 1L && Alarms.queryAlarms(getContentResolver(), null, null, null).isEmpty()) {
            addDefaultAlarm();
        }
    }

    private void onNavigationClick(View view) {
        // The toolbar's navigation icon behaves exactly like the back button.
        this.onBackPressed();
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AlarmListFragment();
    }
}
