/*
 * Holds one process-wide Activity in a static field; null until setActivity runs.
 */
package com.pellalix.android;

import android.app.Activity;

public class ActivityManager {

	private static Activity s_activity;

	public static void setActivity(Activity activity) {
		s_activity = activity;
	}

	public static Activity getActivity() {
		return s_activity;
	}
}
