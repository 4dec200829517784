// Stand-in for an app store's billing service (the stores are other apps that can't be had here). It is
// installed under a store's package and answers unpaid: it owns nothing, and its purchase screen ends as a
// user who does not pay.
package storeapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/** The store's IAB v3 billing service. */
public class StoreBillingService extends Service {

    /** Meta-data of the installed store package, and the getPurchaseConfig key: Intent-V2 support. */
    public static final String INTENT_V2_SUPPORT = "INTENT_V2_SUPPORT";

    private static final int BILLING_RESULT_OK = 0;
    private static final int BILLING_RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public IBinder onBind(Intent intent) {
        String store = intent.getPackage();
        Intent screen = new Intent().setClassName(store, StorePurchaseActivity.class.getName());
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                return buyIntent(PendingIntent.getActivity(
                        StoreBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            }

            @Override
            public Bundle getBuyIntentV2(int apiVersion, String packageName, String sku, String type,
                                         String developerPayload) {
                return buyIntent(screen);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Answers OK with empty data and signature lists for any package, type and
                // continuation token, where a real IAB v3 store lists the user's owned purchases.
                Bundle owned = response();
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                return owned;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                // Every token, valid or not, gets item-not-owned here, where a real store consumes
                // an owned purchase and answers OK.
                return BILLING_RESULT_ITEM_NOT_OWNED;
            }

            @Override
            public Bundle getPurchaseConfig(int apiVersion) {
                Bundle config = new Bundle();
                config.putBoolean(INTENT_V2_SUPPORT, supportsIntentV2(store));
                return config;
            }
        };
    }

    private static Bundle response() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
        return bundle;
    }

    private static Bundle buyIntent(Parcelable intent) {
        Bundle bundle = response();
        bundle.putParcelable("BUY_INTENT", intent);
        return bundle;
    }

    private boolean supportsIntentV2(String store) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(store, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(INTENT_V2_SUPPORT);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
