/*
 * Robolectric tests of both store plugins, driven through Host as the web layer would call them.
 * Each test builds a fresh Host, which installs both stores and launches MainActivity, then checks
 * one behaviour: binding over the activity's life, the isAvailable and deviceInfo answers, which
 * settings screen opens, signature filtering of pending purchases, consume rules, a missing store,
 * and rebinding after a disconnect. Rejections come back from Host.call as objects with code,
 * message and data.
 */
package ir.lanlelio.app;

import static ir.lanlelio.app.Host.BAZAAR;
import static ir.lanlelio.app.Host.MYKET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void startBindsBothStoresAndDestroyUnbindsThem() {
        Host host = new Host(null);
        // One bound connection per store right after launch.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Destroying MainActivity reaches each plugin's handleOnDestroy through the Bridge, and
        // that must release both connections.
        host.controller.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void isAvailableDescribesEachStore() throws Exception {
        Host host = new Host(null);
        // The answer is compared as text, so the order of its keys is part of what is checked.
        assertEquals("{\"available\":true,\"store\":\"Bazaar\",\"itemType\":\"subs\",\"consumable\":false}",
                host.call("BazaarBilling", "isAvailable", "{}").toString());
        assertEquals("{\"available\":true,\"store\":\"Myket\",\"itemType\":\"inapp\",\"consumable\":true}",
                host.call("MyketBilling", "isAvailable", "{}").toString());
    }

    @Test
    public void deviceInfoReportsTheDeviceTheStoreAndMiui() throws Exception {
        Host host = new Host(null);
        JSObject info = host.call("MyketBilling", "deviceInfo", "{}");
        assertEquals(35, info.getInt("sdkInt"));
        assertEquals("Myket", info.getString("store"));
        // 12.4 is the versionName that Host gives Myket's package.
        assertEquals("12.4", info.getString("storeVersion"));
        assertFalse(info.has("miui"));
        // False because Host installs Myket with Intent-V2 support switched off in its metadata.
        assertFalse(info.getBoolean("intentV2"));

        // Setting the MIUI version property makes deviceInfo report it under miui.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140");
        assertEquals("V140", host.call("MyketBilling", "deviceInfo", "{}").getString("miui"));
    }

    @Test
    public void openStorePermissionSettingsPrefersMiuisEditorToAppDetails() throws Exception {
        Host host = new Host(null);
        // With no MIUI editor on the device, the plugin falls back to the settings app's details
        // screen, which Host registered for package URIs.
        assertEquals("app-details", host.call("BazaarBilling", "openStorePermissionSettings", "{}").getString("opened"));
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + BAZAAR, details.getDataString());

        ComponentName editor = new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        IntentFilter perms = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        perms.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the MIUI permission editor resolvable is enough for the plugin to pick it over
        // app details.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(editor, perms);
        assertEquals("miui", host.call("BazaarBilling", "openStorePermissionSettings", "{}").getString("opened"));
        // The editor is told which package to show through extra_pkgname.
        assertEquals(BAZAAR, shadowOf(host.activity).getNextStartedActivity().getStringExtra("extra_pkgname"));
    }

    @Test
    public void getPendingPurchasesKeepsOnlyPurchasesSignedByTheStore() throws Exception {
        Signer signer = new Signer();
        PaidStore store = new PaidStore();
        String good = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\",\"developerPayload\":\"p1\"}";
        String forged = "{\"productId\":\"gold\",\"purchaseToken\":\"t2\",\"developerPayload\":\"p2\"}";
        store.purchases.add(good);
        store.signatures.add(signer.sign(good));
        store.purchases.add(forged);
        // Signed with a second, unrelated key, so it fails verification against signer's public
        // key.
        store.signatures.add(new Signer().sign(forged));
        Host host = new Host(store);
        // The key goes under the plugin's name, matching the Bridge config's one object per
        // plugin.
        host.activity.getBridge().getConfig().put("MyketBilling", new JSObject().put("publicKey", signer.publicKey()));

        JSONArray purchases = host.call("MyketBilling", "getPendingPurchases", "{}").getJSONArray("purchases");
        assertEquals(1, purchases.length());
        JSONObject purchase = purchases.getJSONObject(0);
        // Store fields are renamed: productId becomes sku and developerPayload becomes payload,
        // while originalJson keeps the signed text unchanged.
        assertEquals("gold", purchase.getString("sku"));
        assertEquals("t1", purchase.getString("purchaseToken"));
        assertEquals("p1", purchase.getString("payload"));
        assertEquals(good, purchase.getString("originalJson"));
    }

    @Test
    public void consumeSettlesAPurchaseTheStoreNoLongerOwns() throws Exception {
        Host host = new Host(null);
        // Host(null) binds the store service from storeapp, and consuming through it resolves with
        // ok.
        assertEquals("{\"ok\":true}", host.call("MyketBilling", "consume", "{\"purchaseToken\":\"t1\"}").toString());
    }

    @Test
    public void aStoreThatIsNotInstalledIsUnavailable() throws Exception {
        Host host = new Host(null);
        // Removing Myket's package makes the calls below fail softly: isAvailable reports false,
        // consume rejects with SERVICE_UNAVAILABLE, and pending purchases come back as an empty
        // list rather than a rejection.
        shadowOf(host.activity.getPackageManager()).removePackage(MYKET);
        assertFalse(host.call("MyketBilling", "isAvailable", "{}").getBoolean("available"));
        assertEquals("SERVICE_UNAVAILABLE",
                host.call("MyketBilling", "consume", "{\"purchaseToken\":\"t1\"}").getString("code"));
        assertEquals(0, host.call("MyketBilling", "getPendingPurchases", "{}").getJSONArray("purchases").length());
    }

    @Test
    public void consumeNeedsAConsumableStoreAndAToken() throws Exception {
        Host host = new Host(null);
        // Bazaar cannot consume and Myket needs a purchaseToken; both mistakes reject with
        // DEVELOPER_ERROR.
        assertEquals("DEVELOPER_ERROR",
                host.call("BazaarBilling", "consume", "{\"purchaseToken\":\"t1\"}").getString("code"));
        assertEquals("DEVELOPER_ERROR", host.call("MyketBilling", "consume", "{}").getString("code"));
    }

    @Test
    public void aStoreServiceThatDisconnectedIsBoundAgainByTheNextCall() throws Exception {
        Host host = new Host(null);
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Reporting each connection as lost means the next call must still resolve, so the
            // plugin has to bind again on demand.
            connection.onServiceDisconnected(null);
        }
        assertEquals("{\"ok\":true}", host.call("MyketBilling", "consume", "{\"purchaseToken\":\"t1\"}").toString());
    }
}
