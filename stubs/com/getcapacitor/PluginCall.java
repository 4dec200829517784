// Stand-in for Capacitor's Android runtime (not served by any registry here): only what this app calls.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

/**
 * One call from the web layer. Its outcome reaches the caller through the future that
 * {@link Bridge#callPluginMethod} returns: the resolved data, or a {@link Rejection}.
 */
public class PluginCall {
    private final JSObject data;
    private final CompletableFuture<JSObject> outcome;

    PluginCall(JSObject data, CompletableFuture<JSObject> outcome) {
        this.data = data;
        this.outcome = outcome;
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public void resolve(JSObject ret) {
        outcome.complete(ret);
    }

    public void reject(String msg, String code) {
        reject(msg, code, null, null);
    }

    public void reject(String msg, String code, Exception ex) {
        reject(msg, code, ex, null);
    }

    public void reject(String msg, String code, JSObject data) {
        reject(msg, code, null, data);
    }

    private void reject(String msg, String code, Exception ex, JSObject data) {
        outcome.completeExceptionally(new Rejection(msg, code, data, ex));
    }

    /** Every call here stays open until it is settled, so the flag changes nothing. */
    public void setKeepAlive(Boolean keepAlive) {
    }

    /** A rejected call as the web layer's Promise sees it: message, code and data. */
    public static class Rejection extends Exception {
        public final String code;
        public final JSObject data;

        Rejection(String message, String code, JSObject data, Exception cause) {
            super(message, cause);
            this.code = code;
            this.data = data;
        }
    }
}
