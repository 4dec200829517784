// Stand-in for Capacitor's Android runtime (not served by any registry here): only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of the app's native plugins; the bridge creates each one and hands itself in. */
public class Plugin {
    protected Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** This plugin's entry under {@code plugins} in the app's Capacitor configuration. */
    public PluginConfig getConfig() {
        Object own = bridge.getConfig().opt(getClass().getAnnotation(CapacitorPlugin.class).name());
        return new PluginConfig(own instanceof JSObject ? (JSObject) own : new JSObject());
    }

    /** Called once the plugin has its bridge. */
    public void load() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }
}
