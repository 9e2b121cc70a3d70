// A small working stand-in for Tauri's Android plug-in API (app.tauri.*), which cannot be had
// from a registry here.
package app.tauri.plugin;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

/** The one plug-in manager of the process, with the plug-ins and the activity they work for. */
public final class PluginManager {
    /** The manager itself */
    public static final PluginManager INSTANCE = new PluginManager();
    /** The activity that registered first; null until then */
    public static ComponentActivity activity;
    /** Loaded plug-ins by name */
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** Starts an activity for a plug-in and returns its result */
    public static ActivityResultLauncher<Intent> startActivityForResultLauncher;
    /** Asks the user for runtime permissions on behalf of a plug-in */
    public static ActivityResultLauncher<String[]> requestPermissionsLauncher;

    private PluginManager() {
    }

    /** Receives the result of one of the manager's launchers and keeps the last one. */
    public static final class ResultCallback<O> implements ActivityResultCallback<O> {
        /** The last result delivered; null until then */
        public O result;

        @Override
        public void onActivityResult(O result) {
            this.result = result;
        }
    }
}
