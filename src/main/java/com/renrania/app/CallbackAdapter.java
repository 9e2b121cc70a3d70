package com.renrania.app;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;
import java.util.Set;

/**
 * Shared callback adapter. In onActivityResult(), kind 0 handles a permission result map and any other kind
 * handles an activity result for a RustWebChromeClient. onApplyWindowInsets() forwards inset changes to a
 * LayoutInsetsObserver.
 */
public final class CallbackAdapter implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(Object value) {
        RustWebChromeClient rustWebChromeClient = (RustWebChromeClient) this.target;
        switch (this.kind) {
            case 0:
                Map map = (Map) value;
                // With no listener registered, the result is dropped.
                if (rustWebChromeClient.permissionListener != null) {
                    // Granted only if every requested permission was granted
                    boolean allGranted = true;
                    // An empty map leaves allGranted true, so an empty request reports granted.
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    rustWebChromeClient.permissionListener.onPermissionResult(allGranted);
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) value;
                RustWebChromeClient.ActivityResultListener activityResultListener = rustWebChromeClient.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                }
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Only schedules an update; the insets are returned unchanged.
        ((LayoutInsetsObserver) this.target).scheduleUpdate();
        return insets;
    }
}
