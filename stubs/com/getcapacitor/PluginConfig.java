// Stand-in for Capacitor's Android runtime (not served by any registry here): only what this app calls.
package com.getcapacitor;

/** One plugin's entry under {@code plugins} in the app's Capacitor configuration. */
public class PluginConfig {
    private final JSObject config;

    PluginConfig(JSObject config) {
        this.config = config;
    }

    public String getString(String key) {
        return config.getString(key);
    }
}
