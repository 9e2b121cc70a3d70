// A small working stand-in for Tauri's Android plug-in API (app.tauri.*), which cannot be had
// from a registry here.
package app.tauri.plugin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** One call of a plug-in command: its JSON arguments and, once answered, the answer. */
public final class Invoke {
    // Fields are filled directly, private and final ones too, so argument classes need no setters.
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String argsJson;
    private JSObject resolved;
    private String rejected;

    /** A call whose arguments are the given JSON object text. */
    public Invoke(String argsJson) {
        this.argsJson = argsJson;
    }

    public <T> T parseArgs(Class<T> type) throws IOException {
        return MAPPER.readValue(argsJson, type);
    }

    public void resolve(JSObject data) {
        // Only stored for getResolved; Tauri's Invoke sends the data back to the page's waiting
        // call, and reject here is stored the same way.
        this.resolved = data;
    }

    public void reject(String message) {
        this.rejected = message;
    }

    /** What the command resolved with; null unless it resolved */
    public JSObject getResolved() {
        return resolved;
    }

    /** The message the command rejected with; null unless it rejected */
    public String getRejected() {
        return rejected;
    }
}
