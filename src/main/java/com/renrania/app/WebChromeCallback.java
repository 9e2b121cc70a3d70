/*
 * Receives activity results for the RustWebChromeClient and passes them to its listeners. A map of
 * permission grants becomes one all-granted boolean for permissionListener; any other result goes
 * to activityResultListener unchanged.
 */
package com.renrania.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Iterator;
import java.util.Map;

public final class WebChromeCallback implements ActivityResultCallback {
	// 0 — результат запроса разрешений, иначе — результат активности.
	public final int action;

	public final RustWebChromeClient client;

	public WebChromeCallback(RustWebChromeClient client, int action) {
		this.action = action;
		this.client = client;
	}

	@Override
	public final void onActivityResult(Object value) {
		boolean allGranted;
		switch(this.action) {
			case 0:
				Map grants = (Map)value;
				// Without a listener the grant map is ignored.
				if (this.client.permissionListener != null) {
					allGranted = true;
					Iterator iterator = grants.entrySet().iterator();

					// A single false value makes the result false, so {camera=true, mic=false}
					// reports false, while an empty map reports true.
					while(iterator.hasNext()) {
						if (!((Boolean)((Map.Entry)iterator.next()).getValue()).booleanValue()) {
							allGranted = false;
						}
					}

					this.client.permissionListener.onPermissionResult(allGranted);
				}

				return;
			default:
				ActivityResult result = (ActivityResult)value;
				// With no listener set, the result is dropped.
				if (this.client.activityResultListener != null) {
					this.client.activityResultListener.onActivityResult(result);
				}
		}
	}
}
