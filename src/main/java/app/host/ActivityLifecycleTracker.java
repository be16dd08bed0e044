/*
 * Counts started and resumed activities from Android lifecycle callbacks and turns the two counts
 * into one app-wide state: background, visible or foreground. Each start, resume, pause or stop
 * changes a counter and then calls updateState. updateState checks the counts, recomputes the
 * state and dispatches stateEvent only when the state differs from the previous one. Pause ignores
 * a pause that has no matching resume, logging a warning. Stop clears resumed counts left over
 * once no activity is started and reports that case.
 */
package app.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import core.Logger;
import rs.lib.mp.event.Signal;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	static private String TAG = "ActivityLifecycle";
	public static int STATE_FOREGROUND = 1;
	public static int STATE_VISIBLE = 2;
	public static int STATE_BACKGROUND = 3;
	public Signal stateEvent = new Signal<>();
	public int state = STATE_BACKGROUND;
	private int startedCount;
	private int resumedCount;

	/**
	 * A resumed activity must also be started, so resumed > 0 with started = 0 throws. For
	 * example, started=2 and resumed=0 gives visible, and started=1 and resumed=1 gives
	 * foreground.
	 */
	private int computeState() {
		if(startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND;
		if(resumedCount > 0) {
			if(startedCount == 0) throw new IllegalStateException("started=0 and resumed=" + resumedCount);
			return STATE_FOREGROUND;
		}
		if(startedCount > 0) return STATE_VISIBLE;
		throw new IllegalStateException("started=" + startedCount + ", resumed=" + resumedCount);
	}

	private void log(String message) {
		Log.d(TAG, message);
	}

	private void updateState() {
		if(resumedCount < 0) throw new RuntimeException("resumed < 0");
		if(startedCount < 0) throw new RuntimeException("started < 0");

		int nextState = computeState();
		// Listeners get a null payload and must read state themselves, which is already updated
		// when dispatch runs.
		if(state == nextState) return;
		state = nextState;
		log("change, this.state=" + describeState(nextState));
		stateEvent.dispatch(null);
	}

	public String describeState(int state) {
		if(state == STATE_FOREGROUND) return "foreground";
		if(state == STATE_VISIBLE) return "visible";
		if(state == STATE_BACKGROUND) return "background";
		throw new IllegalStateException("Unexpected state=" + state);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		updateState();
		log( "started, Activity=" + activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		log( "resumed, Activity=" + activity);
		resumedCount++;
		updateState();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		log("paused, Activity=" + activity);
		// Without this guard an unmatched pause would drive resumedCount below zero, and
		// updateState would then throw.
		if (resumedCount == 0){
			Logger.warn("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
		} else {
			resumedCount--;
		}
		updateState();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		log("stopped, Activity=" + activity);
		// A stop that leaves no started activity but some resumed ones would otherwise hit the
		// exception in computeState. Resetting resumedCount to zero makes the state background.
		if (startedCount == 0 && resumedCount > 0) {
			Logger.report("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
			resumedCount = 0;
		}
		updateState();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

}
