/*
 * Shows a dialog asking the user to enable alarm notifications so that alarms can ring, and opens
 * the system notification settings on request. shouldShowAlarmGuide allows the guide only on
 * Android Q or later, only when at least one alarm exists, and only while notifications or the
 * "alarms" channel are off. It also allows the guide at most once per day, using a timestamp kept
 * in GeneralOptions. showGuide stamps that time before the dialog opens. Dismissing the dialog
 * finishes the guide.
 */
package app.tutorial;

import alarm.Alarms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.util.UrlOpener;

import locale.FeatureFlags;

import time.TimeUtils;

import yo.app.R;
import yo.lib.mp.model.options.GeneralOptions;

public class AlarmClockGuide extends TutorialGuide {
   public AlarmClockGuide(TutorialHost host) {
      super(host);
   }

   @TargetApi(Build.VERSION_CODES.Q)
   public static AlertDialog.Builder createAlarmDialog(Activity activity, boolean withSkip) {
      String title = FeatureFlags.get("Alarm Clock");
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      StringBuilder message = new StringBuilder();
      message.append(FeatureFlags.get("Alarm Clock is not able to ring."));
      message.append(" ");
      message.append(FeatureFlags.get("Please, enable \"Alarm Clock\" notification"));
      builder.setMessage(message.toString());
      builder.setTitle(title);
      builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
      builder.setCancelable(true);
      if (withSkip) {
         builder.setNegativeButton(FeatureFlags.get("Skip"), (dialog, which) -> onSkipClicked(dialog, which));
      }

      builder.setPositiveButton(FeatureFlags.format("Open {0}", FeatureFlags.getAppName()), (dialog, which) -> openAlarmSettings(activity, dialog, which));
      return builder;
   }

   private static void onSkipClicked(DialogInterface dialog, int which) {
   }

   private static void openAlarmSettings(Activity activity, DialogInterface dialog, int which) {
      UrlOpener.openNotificationSettings(activity);
   }

   private void onDialogDismissed(DialogInterface dialog) {
      this.finish();
   }

   public static boolean shouldShowAlarmGuide(Context context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         return false;
      }

      // With no alarms queried, there is nothing that could fail to ring, so the guide is not
      // shown.
      if (Alarms.queryAlarms(context.getContentResolver(), null, null, null).size() == 0) {
         return false;
      }

      boolean notificationsEnabled = UrlOpener.areNotificationsEnabled(context);
      boolean channelEnabled = UrlOpener.isChannelEnabled(context, "alarms");
      if (notificationsEnabled && channelEnabled) {
         // Once both notification switches are on, the stored timestamp is reset to 0, so the
         // daily limit starts fresh if notifications are later turned off.
         GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().setTimestamp(0L);
         return false;
      }

      long now = TimeUtils.now();
      long timestamp = GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().getTimestamp();
      // Shown again at most once a day
      return TimeUtils.isUnset(timestamp) || now - timestamp >= TimeUtils.DAY_MS;
   }

   private void showAlarmDialog() {
      AlertDialog.Builder builder = createAlarmDialog(this.host.getFragment().getActivity(), true);
      // Any dismissal, whether by either button or by cancelling, ends the guide.
      builder.setOnDismissListener(dialog -> this.onDialogDismissed(dialog));
      builder.create().show();
   }

   @Override
   protected void showGuide() {
      long now = TimeUtils.now();
      // The time is recorded before the dialog shows, so the one-day wait applies even if the
      // dialog is closed at once.
      GeneralOptions.INSTANCE.getAlarmNotificationDisabledGuide().setTimestamp(now);
      this.showAlarmDialog();
   }
}
