/*
 * Lists the alarms that Alarms.getAlarms returns and edits them through Alarms with ContentValues
 * keyed by column name, reloading the whole list after each change it makes and on every resume.
 * Picking a ringtone is a round trip: the alarm's id is held in ringtoneAlarmId while the picker
 * activity runs, and onActivityResult writes the chosen URI and resets the id to -1. The header
 * text is static, so it must be set through setHeaderText before the view is made. Rows are
 * recycled, so the adapter binds every listener again for each row's current alarm.
 */
package deskclock;

import alarm.Alarm;
import alarm.Alarms;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import locale.FeatureFlags;

import sound.Ringtones;

import yo.app.R;
import yo.host.ui.alarm.RingtonePickerActivity;

/**
 * The list of alarms: each with its time, days, label, ringtone and a switch that turns it on and
 * off; the time opens a time picker, the ringtone the ringtone picker. Alarms are added and deleted
 * here.
 */
public class AlarmListFragment extends Fragment {
    /** The app's own ringtone, named by the clock provider. */
    public static final Uri YOWINDOW_RINGTONE_URI = Uri.parse("content://yo.app.deskclock.provider/ringtones");
    /**
     * Matched in onActivityResult to tell the ringtone picker's result apart from others.
     */
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Static, so shared by every instance of the fragment; read only in onCreateView, so a change
     * shows only in views made after it.
     */
    private static String headerText;
    /**
     * Made in onCreateView; reload uses it, so reload must not run before the view exists.
     */
    private AlarmAdapter adapter;
    /** The alarm whose ringtone is being picked. */
    private long ringtoneAlarmId = -1;

    public static void setHeaderText(String text) {
        headerText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_list_fragment, container, false);
        TextView header = view.findViewById(R.id.alarms_header);
        header.setText(headerText);
        // With no header text set, the header takes no space.
        header.setVisibility(headerText == null ? View.GONE : View.VISIBLE);
        adapter = new AlarmAdapter(inflater.getContext());
        ((ListView) view.findViewById(R.id.alarms_list_view)).setAdapter(adapter);
        view.findViewById(R.id.alarm_add).setOnClickListener(v -> onAddClick());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also shows changes made while the ringtone picker or another
        // screen was open.
        reload();
    }

    private void reload() {
        // Cleared first so that a reload replaces the rows instead of adding duplicates.
        adapter.clear();
        adapter.addAll(Alarms.getAlarms(requireContext(), null, null));
    }

    private void onAddClick() {
        // The picker opens at 8:00, in the device's 12- or 24-hour setting.
        new TimePickerDialog(requireContext(), (picker, hour, minutes) -> addAlarm(hour, minutes), 8, 0,
                DateFormat.is24HourFormat(requireContext())).show();
    }

    /** A new alarm rings once, at the given time, with the app's ringtone. */
    private void addAlarm(int hour, int minutes) {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        // A days mask of 0 is what formatDays shows as once; the alarm starts on, without
        // vibration or label.
        values.put("daysofweek", 0);
        values.put("enabled", 1);
        values.put("vibrate", 0);
        values.put("label", "");
        values.put("ringtone", YOWINDOW_RINGTONE_URI.toString());
        values.put("delete_after_use", 0);
        Alarms.addAlarm(values);
        reload();
    }

    private void onTimeClick(Alarm alarm) {
        new TimePickerDialog(requireContext(), (picker, hour, minutes) -> {
            // Only these columns change, and setting a new time also turns the alarm back on.
            ContentValues values = new ContentValues();
            values.put("hour", hour);
            values.put("minutes", minutes);
            values.put("enabled", 1);
            Alarms.setAlarm(requireContext(), alarm.id, values);
            reload();
        }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(requireContext())).show();
    }

    private void onRingtoneClick(Alarm alarm) {
        // Kept in a field because the picker's result comes back through onActivityResult, which
        // carries only the request code.
        ringtoneAlarmId = alarm.id;
        Intent intent = new Intent(requireContext(), RingtonePickerActivity.class);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarm.ringtone));
        startActivityForResult(intent, REQUEST_RINGTONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled pick and a result with no alarm waiting for it are all
        // ignored.
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || ringtoneAlarmId == -1) return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        ContentValues values = new ContentValues();
        values.put("ringtone", uri.toString());
        Alarms.setAlarm(requireContext(), ringtoneAlarmId, values);
        // Reset so that a later result cannot write to this alarm again.
        ringtoneAlarmId = -1;
        reload();
    }

    private void onEnableChange(Alarm alarm, boolean enabled) {
        // The alarm in the adapter is changed in place, so a rebound row shows the new state
        // without a reload.
        alarm.enabled = enabled;
        Alarms.enableAlarm(requireContext(), alarm.id, enabled);
    }

    private void onDeleteClick(Alarm alarm) {
        Alarms.deleteAlarm(requireContext(), alarm.id);
        reload();
    }

    /** The days of the mask (bit 0 Monday), as short weekday names. */
    private static String formatDays(int daysOfWeek) {
        // Mask 0 reads as once, and 0x7f, all seven bits set, as every day.
        if (daysOfWeek == 0) return FeatureFlags.get("Once");
        if (daysOfWeek == 0x7f) return FeatureFlags.get("Every day");
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Example: mask 5 has bits 0 and 2; index (0 + 1) % 7 + 1 = 2 gives Monday and (2 + 1)
            // % 7 + 1 = 4 gives Wednesday, while bit 6 maps to 1, Sunday.
            if ((daysOfWeek & (1 << i)) == 0) continue;
            if (text.length() > 0) text.append(", ");
            // Monday is Calendar's day 2, Sunday day 1
            text.append(names[(i + 1) % 7 + 1]);
        }
        return text.toString();
    }

    private static String formatRingtone(Context context, String ringtone) {
        Uri uri = Uri.parse(ringtone);
        if (Ringtones.SILENT_URI.equals(uri)) return FeatureFlags.get("Silence");
        if (YOWINDOW_RINGTONE_URI.equals(uri)) return FeatureFlags.get("YoWindow");
        // Any other URI is looked up through RingtoneManager, and the raw URI string is shown when
        // no ringtone is found.
        Ringtone tone = RingtoneManager.getRingtone(context, uri);
        return tone != null ? tone.getTitle(context) : ringtone;
    }

    private class AlarmAdapter extends ArrayAdapter<Alarm> {
        AlarmAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated only when there is no recycled one.
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
            Alarm alarm = getItem(position);
            // Today's date with the alarm's hour and minute, used only to write the time in the
            // device's format.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, alarm.hour);
            time.set(Calendar.MINUTE, alarm.minutes);
            TextView timeView = view.findViewById(R.id.alarm_time);
            timeView.setText(DateFormat.getTimeFormat(getContext()).format(time.getTime()));
            timeView.setOnClickListener(v -> onTimeClick(alarm));
            ((TextView) view.findViewById(R.id.alarm_days)).setText(formatDays(alarm.daysOfWeek));
            ((TextView) view.findViewById(R.id.alarm_label)).setText(alarm.label);
            TextView ringtoneView = view.findViewById(R.id.alarm_ringtone);
            ringtoneView.setText(formatRingtone(getContext(), alarm.ringtone));
            ringtoneView.setOnClickListener(v -> onRingtoneClick(alarm));
            CompoundButton enabled = view.findViewById(R.id.alarm_switch);
            // The old listener is removed first, so that setting a recycled row's switch does not
            // call onEnableChange for the alarm it showed before.
            enabled.setOnCheckedChangeListener(null);
            enabled.setChecked(alarm.enabled);
            enabled.setOnCheckedChangeListener((button, checked) -> onEnableChange(alarm, checked));
            view.findViewById(R.id.alarm_delete).setOnClickListener(v -> onDeleteClick(alarm));
            return view;
        }
    }
}
