// A small working stand-in for Tauri's Android plug-in API (app.tauri.*), which cannot be had
// from a registry here.
package app.tauri.plugin;

/** What the plug-in manager keeps for each loaded plug-in. */
public final class PluginHandle {
    /** The plug-in itself */
    public final Plugin plugin;

    public PluginHandle(Plugin plugin) {
        this.plugin = plugin;
    }
}
