/*
 * Robolectric tests of the purchase call on both stores. The purchase helper starts a call and
 * waits for the screen that MainActivity opens for result. It then pauses the activity, advances
 * the device clock, delivers a chosen result and resumes, so each test controls what the store
 * screen returns and how long it stayed up. The cases are cancels, argument checks, one purchase
 * at a time, self-closing screens, signature and payload checks, a screen that never returns, and
 * a buy intent leading outside the store.
 */
package ir.lanlelio.app;

import static ir.lanlelio.app.Host.MYKET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String GOLD = "{\"sku\":\"gold\",\"payload\":\"p1\"}";

    /** Buys gold with {@code payload}; the screen is up for {@code shownMs}, then returns the given result. */
    private static JSObject purchase(Host host, String plugin, String payload, long shownMs, int resultCode,
                                     Intent result) throws Exception {
        CompletableFuture<JSObject> call =
                host.start(plugin, "purchase", "{\"sku\":\"gold\",\"payload\":\"" + payload + "\"}");
        // Assumes the call opens a screen; awaitScreen returns null if the call settles first.
        host.returnFromScreen(host.awaitScreen(call), shownMs, resultCode, result);
        return Host.answer(call);
    }

    private static Intent paid(String purchaseData, String signature) {
        // RESPONSE_CODE 0 with the signed data and its signature, the extras a successful store
        // screen returns.
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void aPurchaseTheUserLeavesIsCanceledOnEitherLaunchPath() throws Exception {
        Host host = new Host(null);
        // Host.call runs the store's purchase screen unpaid and returns its result after two
        // seconds, which settles as USER_CANCELED.
        assertEquals("USER_CANCELED", host.call("BazaarBilling", "purchase", GOLD).getString("code"));
        // Bazaar is installed with Intent-V2, so its screen came through the other launch path.
        assertTrue(host.call("BazaarBilling", "deviceInfo", "{}").getBoolean("intentV2"));
        assertEquals("USER_CANCELED", host.call("MyketBilling", "purchase", GOLD).getString("code"));
        // Myket, without Intent-V2, launched its screen through an IntentSender.
        assertNotNull(shadowOf(host.activity).getLastIntentSenderRequest());
    }

    @Test
    public void purchaseNeedsASkuAndAPayload() throws Exception {
        Host host = new Host(null);
        assertEquals("DEVELOPER_ERROR", host.call("MyketBilling", "purchase", "{\"payload\":\"p1\"}").getString("code"));
        assertEquals("DEVELOPER_ERROR", host.call("MyketBilling", "purchase", "{\"sku\":\"gold\"}").getString("code"));
    }

    @Test
    public void onlyOnePurchaseRunsAtATime() throws Exception {
        Host host = new Host(null);
        CompletableFuture<JSObject> first = host.start("MyketBilling", "purchase", GOLD);
        assertNotNull(host.awaitScreen(first));
        // A second purchase while the first screen is open rejects at once and leaves the first
        // one pending.
        assertEquals("PURCHASE_FAILED", host.call("MyketBilling", "purchase", GOLD).getString("code"));
        assertFalse(first.isDone());
    }

    @Test
    public void aScreenThatClosesItselfIsAbortedButAnExplicitCancelIsNot() throws Exception {
        Host host = new Host(null);
        // A screen closed after 0 ms with no data counts as aborted rather than canceled.
        JSObject aborted = purchase(host, "BazaarBilling", "p1", 0, Activity.RESULT_CANCELED, null);
        assertEquals("PURCHASE_ABORTED", aborted.getString("code"));
        JSONObject diagnostics = aborted.getJSONObject("data");
        assertEquals("Bazaar", diagnostics.getString("store"));
        // elapsedMs measures how long the screen was up, so with 0 ms shown it stays under 1200;
        // sawPause records that MainActivity paused.
        assertTrue(diagnostics.getLong("elapsedMs") < 1_200);
        assertTrue(diagnostics.getBoolean("sawPause"));

        // RESPONSE_CODE 1 from the screen marks an explicit cancel, so the same quick close now
        // gives USER_CANCELED.
        Intent canceled = new Intent().putExtra("RESPONSE_CODE", 1);
        assertEquals("USER_CANCELED",
                purchase(host, "BazaarBilling", "p1", 0, Activity.RESULT_CANCELED, canceled).getString("code"));
    }

    @Test
    public void aPaidPurchaseResolvesOnlyWithTheStoresSignatureAndTheCallersPayload() throws Exception {
        Signer signer = new Signer();
        Host host = new Host(null);
        host.activity.getBridge().getConfig().put("MyketBilling", new JSObject().put("publicKey", signer.publicKey()));
        String data = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\",\"developerPayload\":\"p1\"}";
        String signature = signer.sign(data);

        // A result signed by the configured key, with the caller's payload matching
        // developerPayload, resolves with the purchase fields.
        JSObject purchase = purchase(host, "MyketBilling", "p1", 2_000, Activity.RESULT_OK, paid(data, signature));
        assertEquals("t1", purchase.getString("purchaseToken"));
        assertEquals("p1", purchase.getString("payload"));
        assertEquals(signature, purchase.getString("signature"));
        assertEquals(data, purchase.getString("originalJson"));

        // The same signed data, but the caller asked with payload p2 while the data carries p1.
        assertEquals("SIGNATURE_INVALID", purchase(host, "MyketBilling", "p2", 2_000, Activity.RESULT_OK,
                paid(data, signature)).getString("code"));
        // The right payload, but signed by another key.
        assertEquals("SIGNATURE_INVALID", purchase(host, "MyketBilling", "p1", 2_000, Activity.RESULT_OK,
                paid(data, new Signer().sign(data))).getString("code"));
    }

    @Test
    public void aPurchaseScreenThatNeverOpensTimesOut() throws Exception {
        Host host = new Host(null);
        CompletableFuture<JSObject> call = host.start("MyketBilling", "purchase", GOLD);
        assertNotNull(host.awaitScreen(call));
        // Eight seconds of device time with no result reach the plugin's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("SERVICE_TIMEOUT", Host.answer(call).getString("code"));
    }

    @Test
    public void anIntentV2ThatResolvesOutsideTheStoreFails() throws Exception {
        PaidStore store = new PaidStore();
        // A buy intent that resolves to the settings app rather than to Myket's package makes
        // purchase reject.
        store.buyIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", MYKET, null));
        Host host = new Host(store);
        assertEquals("PURCHASE_FAILED", host.call("MyketBilling", "purchase", GOLD).getString("code"));
    }
}
