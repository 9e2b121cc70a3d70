/*
 * Static wrappers around single platform calls: building a route discovery preference, reading
 * recent process exit reasons and querying the suggested binder IPC size.
 */
package com.renrania.app;

import android.app.ActivityManager;
import android.media.RouteDiscoveryPreference;
import android.os.IBinder;

import java.util.List;

import com.google.common.collect.ImmutableList;

public abstract class PlatformCompat {
	public static RouteDiscoveryPreference.Builder createDiscoveryBuilder(
		ImmutableList<String> preferredFeatures) {
		// The false argument turns active scanning off.
		return new RouteDiscoveryPreference.Builder(
			preferredFeatures, false);
	}

	public static List getHistoricalExitReasons(
		ActivityManager activityManager, String packageName) {
		// A pid of 0 matches every process of the package, and at most 20 records are returned.
		return activityManager.
			getHistoricalProcessExitReasons(packageName, 0, 20);
	}

	public static void probeIpcLimit() {
		// The returned size is discarded.
		IBinder.getSuggestedMaxIpcSizeBytes();
	}

	public static void noOp() {
	}
}
