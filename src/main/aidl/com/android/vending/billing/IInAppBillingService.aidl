package com.android.vending.billing;

import android.os.Bundle;

/** The IAB v3 billing service that a store app exposes, with the stores' extensions (5, 6). */
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;

    Bundle getBuyIntentV2(int apiVersion, String packageName, String sku, String type, String developerPayload) = 5;

    Bundle getPurchaseConfig(int apiVersion) = 6;
}
