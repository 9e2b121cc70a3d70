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

    public CallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public void onActivityResult(Object value) {
        int i = this.kind;
        RustWebChromeClient rustWebChromeClient = (RustWebChromeClient) this.target;
        switch (i) {
            case 0:
                Map map = (Map) value;
                // With no listener registered, the result is dropped.
                if (rustWebChromeClient.permissionListener != null) {
                    // Granted only if every requested permission was granted
                    boolean z = true;
                    // An empty map leaves z true, so an empty request reports granted.
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!(true & ((Boolean) entry.getValue()).booleanValue())) {
                            z = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = rustWebChromeClient.permissionListener;
                    permissionListener.onPermissionResult(z);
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
        LayoutInsetsObserver layoutInsetsObserver = (LayoutInsetsObserver) this.target;
        // Only schedules an update; the insets are returned unchanged.
        layoutInsetsObserver.scheduleUpdate();
        return insets;
    }
}
