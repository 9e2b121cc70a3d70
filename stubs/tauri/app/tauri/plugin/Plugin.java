// A small working stand-in for Tauri's Android plug-in API (app.tauri.*), which cannot be had
// from a registry here.
package app.tauri.plugin;

import android.app.Activity;

/** Base class of a plug-in: it works on behalf of the activity it was made for. */
public abstract class Plugin {
    protected final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }
}
