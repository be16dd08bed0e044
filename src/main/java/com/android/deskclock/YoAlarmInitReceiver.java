package com.android.deskclock;

import clock.TaskExecutor;

/** The alarm module's start-up: the host gives it the executor its tasks run through. */
public class YoAlarmInitReceiver {
    public static TaskExecutor taskExecutor;
}
