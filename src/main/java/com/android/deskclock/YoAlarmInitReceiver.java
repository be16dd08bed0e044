package com.android.deskclock;

import alarm.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import clock.TaskExecutor;

/**
 * The alarm module's start-up: after a boot, an update or a change of the clock, the next alarm is
 * scheduled again. The host gives it the executor its tasks run through.
 */
public class YoAlarmInitReceiver extends BroadcastReceiver {
    /**
     * Must be set before the first broadcast arrives, since onReceive uses it with no null check.
     */
    public static TaskExecutor taskExecutor;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns, so the alarm can be scheduled
        // on the executor; the finally ends it even when scheduling throws.
        PendingResult result = goAsync();
        taskExecutor.execute(() -> {
            try {
                Alarms.setNextAlert(app);
            } finally {
                result.finish();
            }
        });
    }
}
