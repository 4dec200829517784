// Stand-in for Capacitor's Android runtime (not served by any registry here): only what this app calls.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the web layer. */
public class JSArray extends JSONArray {
}
