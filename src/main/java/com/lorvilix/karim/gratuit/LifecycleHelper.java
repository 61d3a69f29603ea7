/*
 * Lifecycle hooks that screens call from their own activity callbacks; every body is empty, so
 * calling them in any order, or not at all, changes nothing.
 */
package com.lorvilix.karim.gratuit;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have. The screens only ask for
 * AdPosition.NONE, no banner, so onCreate leaves the layout as it is and the other calls have no
 * banner to start, resume, pause, stop or destroy.
 */
public class LifecycleHelper {

	/**
	 * The layout and position arguments are ignored.
	 */
	public static void onCreate(Activity activity, LinearLayout layout, AdPosition position) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
