/*
 * Shows a single-choice alarm ringtone dialog in an otherwise empty activity and returns the
 * choice as EXTRA_RINGTONE_PICKED_URI. Item 0 is silence, item 1 the YoWindow ringtone, and each
 * later item is a system alarm ringtone from the RingtoneManager cursor. Tapping an item records
 * it and plays a preview. OK builds the result from the recorded item and finishes; Cancel and
 * back finish without a result. The preview stops on start and stop and is released in
 * beforeDestroy, and onStop also finishes, so the picker closes whenever it leaves the foreground.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.widget.Toast;

import app.host.YoHost;

import app.ui.activity.BaseHostActivity;

import app.settings.SettingsDescriptions;

import core.ErrorReporter;

import alarm.RingtonePlayer;

import deskclock.AlarmListFragment;
import deskclock.AlarmLog;

import locale.FeatureFlags;

import sound.Ringtones;

import yo.app.R;

public class RingtonePickerActivity extends BaseHostActivity<Fragment> {
    /**
     * Exposed so callers can recognise the YoWindow ringtone in the picked URI.
     */
    public static final Uri yoWindowRingtoneUri = AlarmListFragment.YOWINDOW_RINGTONE_URI;

    /**
     * Fixed dialog positions: 0 and 1 are the built-in entries, and list position p of 2 or more
     * maps to cursor row p - 2.
     */
    private static int SILENT_ITEM = 0;
    private static int YOWINDOW_ITEM = 1;
    private static int RINGTONE_ITEM_OFFSET = 2;
    private RingtoneManager ringtoneManager;
    private RingtonePlayer previewPlayer;
    /**
     * Seeded with the pre-checked item, updated on each tap, and read when OK is pressed.
     */
    private int selectedItem;


    public RingtonePickerActivity() {
        super(YoHost.getInstance().mainThreadRunner);
    }

    private Intent createResultIntent(int selectedItem) {
        Intent intent = new Intent();
        Uri uri;
        if (selectedItem == YOWINDOW_ITEM) {
            uri = yoWindowRingtoneUri;
        }
        else
        if (selectedItem == SILENT_ITEM) {
            uri = Ringtones.SILENT_URI;
        }
        else {
            uri = resolveRingtoneUri(selectedItem);
        }
        // A null URI comes from a failed cursor lookup; the toast shows, no intent is returned,
        // and onPositiveClick finishes without setting RESULT_OK.
        if (uri == null) {
            Toast.makeText(this, FeatureFlags.get("Error"), Toast.LENGTH_SHORT).show();
            return null;
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
        return intent;
    }

    /**
     * Maps a list position to a cursor row, for example item 5 to row 3. StaleDataException is
     * reported and yields null.
     */
    private Uri resolveRingtoneUri(int selectedItem) {
        try {
            return ringtoneManager.getRingtoneUri(selectedItem - RINGTONE_ITEM_OFFSET);
        }
        catch (StaleDataException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    private void onItemPicked(DialogInterface dialog, int which) {
        AlarmLog.log("onClick: picked ringtone item=%d", which);
        selectedItem = which;
        stopPreview();
        playPreview(which);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = createResultIntent(selectedItem);
        if (intent != null) {
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private void onNegativeClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    private void onCancelled(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    private void openDialog(Uri existingUri) {
        AlarmLog.log("openDialog");
        Cursor cursor = ringtoneManager.getCursor();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Two built-in entries precede the cursor rows, so 10 system ringtones give 12 items.
        int n = cursor.getCount() + RINGTONE_ITEM_OFFSET;
        CharSequence [] items = new CharSequence[n];
        items[SILENT_ITEM] = FeatureFlags.get("Silence");
        items[YOWINDOW_ITEM] = FeatureFlags.get("YoWindow");
        int indexToCheck = -1;
        int defaultIndex = -1;
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            items[cursor.getPosition() + RINGTONE_ITEM_OFFSET] = title;
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            // Records the cursor row whose URI matches the alarm's current ringtone.
            if (uri != null && existingUri != null && uri.equals(existingUri)) {
                indexToCheck = cursor.getPosition();
                if (uri.equals(defaultUri)) {
                    defaultIndex = cursor.getPosition();
                }
            }
        }
        AlarmLog.log("openDialog: ringToneTitle count=%d", n);
        int checkedItem;
        if (indexToCheck == -1) {
            // The YoWindow URI is not among the system ringtones, so it is matched here instead of
            // in the cursor loop.
            if (yoWindowRingtoneUri.equals(existingUri)) {
                checkedItem = YOWINDOW_ITEM;
            }
            else if (existingUri == null && defaultIndex != -1) {
                checkedItem = defaultIndex + 1;
            }
            else checkedItem = SILENT_ITEM;
        }
        else {
            // A matching row is shifted past the built-in entries; row 3 is checked as item 5.
            checkedItem = RINGTONE_ITEM_OFFSET + indexToCheck;
        }
        // Seeding the selection lets OK return the current ringtone even when the user taps
        // nothing.
        selectedItem = checkedItem;
        builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> onItemPicked(dialog, which));
        builder.setTitle(SettingsDescriptions.getSystemString("ringtone_picker_title", FeatureFlags.get("Ringtones")));
        builder.setPositiveButton(android.R.string.ok, (dialog, i) -> onPositiveClick(dialog, i));
        builder.setNegativeButton(android.R.string.cancel, (dialog, i) -> onNegativeClick(dialog, i));
        builder.setOnCancelListener(dialog -> onCancelled(dialog));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void playPreview(int position) {
        AlarmLog.log("playSound: position=%d", position);
        Uri uri;
        if (position == YOWINDOW_ITEM) {
            uri = yoWindowRingtoneUri;
        }
        else
        if (position == SILENT_ITEM) {
            // Silence has nothing to preview.
            return;
        }
        else uri = resolveRingtoneUri(position);
        if (uri == null) {
            Toast.makeText(this, FeatureFlags.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        // previewPlayer is created at the end of onCreateContent, before any dialog tap can be
        // handled.
        previewPlayer.play(uri);
    }

    private void stopPreview() {
        // Guards calls made before the player exists or after beforeDestroy released it.
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.empty_activity);
        Uri existingUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        openDialog(existingUri);
        previewPlayer = new RingtonePlayer(getApplicationContext());
    }

    @Override
    protected void beforeDestroy() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopPreview();
    }

    @Override
    protected void onStop() {
        stopPreview();
        // Finishing on stop means a picker left in the background never comes back.
        finish();
        super.onStop();
    }
}
