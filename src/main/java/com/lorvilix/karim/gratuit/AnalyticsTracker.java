/*
 * Logs the fully qualified class name of each activity given to track, at info level.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not have: it writes each screen view
 * to the log.
 */
public class AnalyticsTracker {

	public static void track(Activity activity) {
		Log.i("AnalyticsTracker", activity.getClass().getName());
	}
}
