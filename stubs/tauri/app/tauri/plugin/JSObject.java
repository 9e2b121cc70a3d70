// A small working stand-in for Tauri's Android plug-in API (app.tauri.*), which cannot be had
// from a registry here.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put methods return the object and keep a null value as JSON null. */
public class JSObject extends JSONObject {
    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    public JSObject put(String key, Integer value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // Only a null key fails; the entry is then left out.
        }
        return this;
    }
}
