/*
 * A billing service binder for tests that owns whatever purchases the test adds and buys only
 * through Intent-V2; tests pass it to Host in place of Myket's service.
 */
package ir.lanlelio.app;

import android.os.Bundle;
import android.os.Parcelable;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/** A store that has been paid, in test code only: it owns what the test signs and offers the test's buy intent. */
final class PaidStore extends IInAppBillingService.Stub {
    final ArrayList<String> purchases = new ArrayList<>();
    /**
     * Matched to purchases by index, since getPurchases returns the two lists side by side.
     */
    final ArrayList<String> signatures = new ArrayList<>();
    /**
     * Null unless a test sets it, and returned as BUY_INTENT.
     */
    Parcelable buyIntent;

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        // Throws, so any use of the older buy path fails the test.
        throw new UnsupportedOperationException("this store buys through Intent-V2");
    }

    @Override
    public Bundle getBuyIntentV2(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = ok();
        bundle.putParcelable("BUY_INTENT", buyIntent);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = ok();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static Bundle ok() {
        Bundle bundle = new Bundle();
        // 0 is the success code, the same one that PurchaseTest's paid result carries.
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Throws, so tests using this store must never reach consume.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getPurchaseConfig(int apiVersion) {
        Bundle config = new Bundle();
        config.putBoolean("INTENT_V2_SUPPORT", true);
        return config;
    }
}
