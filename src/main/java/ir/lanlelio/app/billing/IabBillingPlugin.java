package ir.lanlelio.app.billing;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared IAB v3 billing plumbing for stores that expose the classic
 * in-app billing service. The concrete subclasses supply the store-specific
 * details (package, bind action, item type, public key).
 */
public abstract class IabBillingPlugin extends Plugin {

    // Request code used to correlate the purchase activity result.
    public static final int RC_PURCHASE = 20145;

    private static final int API_VERSION = 3;
    private static final int BILLING_RESULT_OK = 0;
    private static final int BILLING_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESULT_ITEM_NOT_OWNED = 8;

    // Bound on how long we'll wait for a synchronous IPC reply (getBuyIntent*),
    // so a hung binder cannot leave the WebView Promise pending forever.
    private static final long BUY_INTENT_TIMEOUT_MS = 20_000;

    // When the store closes its purchase screen faster than this without an
    // explicit user-cancel code, the user cannot have acted on it, so the
    // result is reported as PURCHASE_ABORTED instead of USER_CANCELED.
    private static final long CANCEL_MIN_HUMAN_MS = 1_200;

    // If the host activity has not been paused this long after launching the
    // purchase screen, the screen is taken to have never appeared and the call
    // is rejected rather than left hanging.
    private static final long LAUNCH_WATCHDOG_MS = 8_000;

    // Bound on the getPurchaseConfig IPC used to detect Intent-V2 support.
    private static final long PURCHASE_CONFIG_TIMEOUT_MS = 3_000;

    // Bound on how long ensureBound() blocks for the bind handshake, turning a
    // dead store service into a fast SERVICE_UNAVAILABLE rejection.
    private static final long BIND_TIMEOUT_MS = 5_000;

    private static final String TAG = "StoreBilling";

    // Counted down once a bind attempt settles (connected, null binding or
    // failed), so ensureBound() can wait for it. Replaced with a fresh latch
    // on every new bind attempt.
    private volatile CountDownLatch bindLatch;

    private volatile IInAppBillingService billingService;
    private volatile ServiceConnection serviceConnection;
    private volatile PluginCall pendingPurchaseCall;
    private volatile String pendingExpectedPayload;

    // Set when the host activity goes to the background after we launch the
    // purchase screen. The watchdog only rejects when this is still false,
    // i.e. the screen never opened.
    private volatile boolean pausedSincePurchaseLaunch = false;

    // Set just before the purchase screen is launched so the result handler can
    // measure how long the round-trip took.
    private volatile long purchaseLaunchedAt = 0L;

    // True when the last purchase was launched through the Intent-V2 path
    // (a component-pinned Intent we started ourselves); false means the
    // PendingIntent path was used. Reported in deviceInfo.
    private volatile boolean lastLaunchUsedIntentV2 = false;

    /** Human-readable store name for log and error messages. */
    protected abstract String storeName();

    /** The store's market package to bind to and to pin V2 intents to. */
    protected abstract String marketPackage();

    /** The action string that binds the store's billing service. */
    protected abstract String bindAction();

    /** The store's base64-encoded RSA public key used to verify purchase signatures. */
    protected abstract String publicKey();

    /** The billing item type passed to the store service. */
    protected abstract String itemType();

    /** Whether purchases of this store's item type can be consumed. */
    protected abstract boolean supportsConsume();

    /**
     * Optional store-specific hook to attach extras to a V2 {@link Intent}
     * before it is launched. No-op by default.
     */
    protected void decorateBuyIntentV2(Intent intent) {
        // default: no extra extras
    }

    @Override
    public void load() {
        // Bind eagerly so that ensureBound() usually finds the service already
        // connected and the first getBuyIntent call doesn't pay for a cold bind.
        Log.i(TAG, "plugin loaded, binding to " + storeName());
        // A failed eager bind must not abort plugin load; ensureBound() retries later.
        try {
            bindStoreService();
        } catch (Throwable t) {
            Log.e(TAG, "bindStoreService threw during load", t);
        }
    }

    @Override
    protected void handleOnDestroy() {
        Context context = getContext();
        ServiceConnection connection = serviceConnection;
        if (connection != null && context != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
                // Already unbound (or never successfully bound): nothing to release.
            }
        }
        // Both are cleared so nothing uses the released binder. A later ensureBound() finds no
        // service and rebinds.
        billingService = null;
        serviceConnection = null;
    }

    @Override
    protected void handleOnPause() {
        // Set unconditionally; it has meaning only between a launch and its result, because
        // purchase() resets it right before launching.
        super.handleOnPause();
        // Going to the background after we launched the purchase screen is the
        // signal that the store actually opened it; the launch watchdog and the
        // purchase result log read this.
        pausedSincePurchaseLaunch = true;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // ensureBound() is tried only when the store is installed, and it may block for up to
        // BIND_TIMEOUT_MS.
        ret.put("available", isStoreInstalled() && ensureBound());
        ret.put("store", storeName());
        ret.put("itemType", itemType());
        ret.put("consumable", supportsConsume());
        call.resolve(ret);
    }

    /**
     * Reports device, ROM and store diagnostics without launching a purchase.
     */
    @PluginMethod
    public void deviceInfo(PluginCall call) {
        call.resolve(deviceInfoObject());
    }

    // Intent extra used by MIUI's permission editor to preselect the package
    // whose permissions should be shown.
    private static final String EXTRA_MIUI_PKGNAME = "extra_pkgname";

    /**
     * Opens the permission editor for the store app: MIUI's permission editor
     * first, then the stock app-details screen. Always resolves, reporting
     * which screen was opened ("miui", "app-details" or "none").
     */
    @PluginMethod
    public void openStorePermissionSettings(PluginCall call) {
        Activity activity = getActivity();
        JSObject ret = new JSObject();
        if (activity == null) {
            ret.put("opened", "none");
            call.resolve(ret);
            return;
        }
        // Path 1: MIUI's permission editor, tried with each explicit activity
        // and finally as an implicit intent, each with the preselect extra.
        String[][] miuiTargets = {
                {"com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"},
                {"com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"},
                {null, null},
        };
        // The first target that starts wins. The null entry, tried last, sends the intent
        // implicitly without a component.
        for (String[] target : miuiTargets) {
            Intent miuiPerm = new Intent("miui.intent.action.APP_PERM_EDITOR");
            if (target[0] != null) {
                miuiPerm.setClassName(target[0], target[1]);
            }
            miuiPerm.putExtra(EXTRA_MIUI_PKGNAME, marketPackage());
            if (tryStart(activity, miuiPerm)) {
                ret.put("opened", "miui");
                call.resolve(ret);
                return;
            }
        }

        // Path 2: the stock "App details" screen for the store app.
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", marketPackage(), null));
        ret.put("opened", tryStart(activity, details) ? "app-details" : "none");
        call.resolve(ret);
    }

    /** Starts {@code intent} and reports whether the activity launched. */
    private static boolean tryStart(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            // Any failure, such as no matching activity or a denied start, counts as not launched
            // so the next target is tried.
            return false;
        }
    }

    /** Reads a system property via reflection; returns null if unavailable. */
    private static String systemProperty(String key) {
        try {
            // Looked up by reflection because the class is not part of the public SDK. Any lookup
            // or invoke failure yields null.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object value = sp.getMethod("get", String.class).invoke(null, key);
            return value instanceof String ? (String) value : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private JSObject deviceInfoObject() {
        JSObject ret = new JSObject();
        ret.put("brand", Build.BRAND);
        ret.put("manufacturer", Build.MANUFACTURER);
        ret.put("model", Build.MODEL);
        ret.put("sdkInt", Build.VERSION.SDK_INT);
        ret.put("release", Build.VERSION.RELEASE);
        String miui = systemProperty("ro.miui.ui.version.name");
        // An absent or empty property is left out of the result.
        if (miui != null && !miui.isEmpty()) {
            ret.put("miui", miui);
        }
        ret.put("store", storeName());
        ret.put("storeVersion", storeVersionName());
        // Which purchase-launch path was used last: true = Intent-V2 (we started a
        // component-pinned intent), false = PendingIntent fallback. Only meaningful
        // after at least one purchase attempt.
        ret.put("intentV2", lastLaunchUsedIntentV2);
        return ret;
    }

    private String storeVersionName() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            // versionName itself may be null; any lookup failure also yields null.
            return context.getPackageManager().getPackageInfo(marketPackage(), 0).versionName;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs a store IPC on a throwaway thread and bounds how long we wait for
     * it. If the remote binder hangs, {@code get} throws
     * {@link TimeoutException} instead of blocking the caller forever.
     */
    private static <T> T callBounded(Callable<T> call, long timeoutMs) throws Exception {
        // Each call gets its own single-thread executor. An exception thrown by the callable comes
        // back wrapped in ExecutionException, so a RemoteException from the store never reaches a
        // RemoteException catch in the caller. shutdownNow interrupts the worker but does not wait
        // for it, so the caller returns at the timeout even if the binder call is still blocked.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    private Bundle getBuyIntentBounded(String packageName, String sku, String payload,
                                       boolean intentV2) throws Exception {
        // Read once, so the lambda uses this binder even if billingService is cleared meanwhile.
        IInAppBillingService service = billingService;
        return callBounded(() -> intentV2
                        ? service.getBuyIntentV2(API_VERSION, packageName, sku, itemType(), payload)
                        : service.getBuyIntent(API_VERSION, packageName, sku, itemType(), payload),
                BUY_INTENT_TIMEOUT_MS);
    }

    /**
     * Detects whether the bound store supports launching its purchase sheet as
     * an explicit {@code Intent} (Intent V2) by reading
     * {@code INTENT_V2_SUPPORT} from {@code getPurchaseConfig}. Returns
     * {@code false} on any failure so the caller falls back to the
     * {@code PendingIntent} path.
     */
    private boolean storeSupportsIntentV2() {
        IInAppBillingService svc = billingService;
        if (svc == null) {
            return false;
        }
        try {
            Bundle config = callBounded(
                    () -> svc.getPurchaseConfig(API_VERSION), PURCHASE_CONFIG_TIMEOUT_MS);
            // A null config or a missing key both mean no Intent-V2 support.
            boolean supported = config != null && config.getBoolean("INTENT_V2_SUPPORT", false);
            Log.i(TAG, "getPurchaseConfig store=" + storeName() + " intentV2=" + supported
                    + " keys=" + (config != null ? config.keySet() : "null"));
            return supported;
        } catch (Throwable t) {
            // Unsupported method, remote failure or timeout: the PendingIntent
            // path is the safe floor.
            Log.w(TAG, "getPurchaseConfig failed, using PendingIntent path: " + t);
            return false;
        }
    }

    /**
     * Hardens a purchase-sheet {@link Intent} returned by {@code getBuyIntentV2}
     * before we start it ourselves:
     * <ul>
     *   <li>clear its flags so it launches as a normal in-task Activity, as
     *       {@code startActivityForResult} needs;</li>
     *   <li>resolve it and require the resolved activity to sit inside the
     *       store's package, then pin that component.</li>
     * </ul>
     * Returns the pinned intent, or {@code null} if it resolves outside the
     * store's package.
     */
    private Intent pinToStore(Intent source) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(source);
        // Clearing all flags drops FLAG_ACTIVITY_NEW_TASK among others. With that flag set,
        // startActivityForResult would deliver RESULT_CANCELED at once instead of the store's real
        // result.
        intent.setFlags(0);

        String expectedPackage = marketPackage();
        // A null result means no activity resolves; that is rejected like a foreign package.
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        if (component == null || !expectedPackage.equals(component.getPackageName())) {
            Log.e(TAG, "getBuyIntentV2 intent resolves outside " + expectedPackage
                    + ": " + component);
            return null;
        }
        // Pinning the resolved component means the later start cannot resolve to another app. The
        // store hook then runs on the pinned copy, not on the Bundle's original Intent.
        intent.setComponent(component);
        decorateBuyIntentV2(intent);
        return intent;
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String sku = call.getString("sku");
        String payload = call.getString("payload");

        if (sku == null || sku.isEmpty()) {
            call.reject("Missing required parameter: sku", "DEVELOPER_ERROR");
            return;
        }
        // The payload is mandatory because the purchase result is accepted only when its
        // developerPayload equals this value.
        if (payload == null || payload.isEmpty()) {
            call.reject("Missing required parameter: payload", "DEVELOPER_ERROR");
            return;
        }
        // Only one purchase may be in flight, since the result handler and watchdog track a single
        // pending call.
        if (pendingPurchaseCall != null) {
            call.reject("A " + storeName() + " purchase is already in progress", "PURCHASE_FAILED");
            return;
        }
        if (!isStoreInstalled()) {
            call.reject(storeName() + " is not installed on this device", "NOT_AVAILABLE");
            return;
        }
        if (!ensureBound()) {
            call.reject("Could not bind to the " + storeName() + " billing service", "SERVICE_UNAVAILABLE");
            return;
        }

        try {
            String packageName = getContext().getPackageName();

            // Only take the Intent-V2 path if the store reports support at
            // runtime; otherwise use the classic PendingIntent path.
            boolean intentV2 = storeSupportsIntentV2();
            Bundle buyIntentBundle;
            try {
                buyIntentBundle = getBuyIntentBounded(packageName, sku, payload, intentV2);
            } catch (TimeoutException timeout) {
                Log.e(TAG, "getBuyIntent timed out after " + BUY_INTENT_TIMEOUT_MS + "ms sku=" + sku);
                call.reject(storeName() + " did not answer getBuyIntent within "
                        + BUY_INTENT_TIMEOUT_MS + "ms", "SERVICE_TIMEOUT");
                return;
            }
            // A missing RESPONSE_CODE reads as -1 and is rejected like any other non-OK code.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", -1);
            Log.i(TAG, "getBuyIntent store=" + storeName() + " v2=" + intentV2
                    + " type=" + itemType() + " sku=" + sku + " responseCode=" + responseCode);
            if (responseCode != BILLING_RESULT_OK) {
                call.reject("getBuyIntent failed with response code " + responseCode, "PURCHASE_FAILED");
                return;
            }

            // The launch path follows the kind of object the store returned: a
            // PendingIntent is started as-is, a plain Intent only after it has
            // been pinned to the store's package. Anything else is rejected.
            Parcelable buyIntentObj = buyIntentBundle.getParcelable("BUY_INTENT");
            // The launch path follows the runtime type of BUY_INTENT, not the intentV2 flag. An
            // Intent that pinToStore refuses leaves both values null and is rejected below unless
            // a PendingIntent was returned.
            PendingIntent buyPendingIntent =
                    buyIntentObj instanceof PendingIntent ? (PendingIntent) buyIntentObj : null;
            Intent startActivityIntent =
                    buyIntentObj instanceof Intent ? pinToStore((Intent) buyIntentObj) : null;
            if (buyPendingIntent == null && startActivityIntent == null) {
                call.reject(storeName() + " did not return a usable purchase intent (v2="
                        + intentV2 + " got=" + (buyIntentObj == null ? "null" : buyIntentObj.getClass().getSimpleName()) + ")",
                        "PURCHASE_FAILED");
                return;
            }
            boolean viaStartActivity = startActivityIntent != null;
            // Records the path actually taken, which can differ from what getPurchaseConfig
            // reported.
            lastLaunchUsedIntentV2 = viaStartActivity;

            // All pending state is set before the watchdog is posted and the screen is launched,
            // so handleOnPause, the watchdog and the result handler always see the values for this
            // attempt. setKeepAlive keeps the call open after this method returns, until the
            // result or the watchdog settles it.
            pendingPurchaseCall = call;
            pendingExpectedPayload = payload;
            call.setKeepAlive(true);
            // Reset before launch, so only a pause that follows this launch counts as the screen
            // having opened.
            pausedSincePurchaseLaunch = false;
            purchaseLaunchedAt = SystemClock.elapsedRealtime();

            // Watchdog: if the host activity was never paused within the
            // window, the store never showed its purchase screen and no result
            // will arrive, so reject with SERVICE_TIMEOUT instead of leaving
            // the call pending.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs on the main looper, the same thread that launches the screen.
                if (pendingPurchaseCall == null || pausedSincePurchaseLaunch) {
                    // Already resolved, or the screen did open: the result
                    // callback will settle the call.
                    return;
                }
                Log.e(TAG, storeName() + " purchase screen never appeared within "
                        + LAUNCH_WATCHDOG_MS + "ms");
                PluginCall pending = pendingPurchaseCall;
                clearPendingPurchase();
                pending.reject(storeName() + " did not open its purchase screen", "SERVICE_TIMEOUT");
            }, LAUNCH_WATCHDOG_MS);

            getActivity().runOnUiThread(() -> {
                try {
                    if (viaStartActivity) {
                        getActivity().startActivityForResult(startActivityIntent, RC_PURCHASE);
                    } else {
                        // Classic PendingIntent path. On Android 14+ allow the
                        // PendingIntent to start the store's activity from the
                        // background.
                        Bundle options = null;
                        // Below Android 14 the options bundle stays null and the call behaves
                        // as before.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ActivityOptions opts = ActivityOptions.makeBasic();
                            opts.setPendingIntentBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                            options = opts.toBundle();
                        }
                        // An empty fill-in intent with zero flag mask and values leaves the
                        // store's PendingIntent unchanged.
                        getActivity().startIntentSenderForResult(
                                buyPendingIntent.getIntentSender(), RC_PURCHASE,
                                new Intent(), 0, 0, 0, options);
                    }
                } catch (IntentSender.SendIntentException | RuntimeException e) {
                    Log.e(TAG, "Failed to launch " + storeName() + " purchase sheet", e);
                    // The watchdog may already have cleared the pending call, hence the null check
                    // before rejecting.
                    PluginCall pending = pendingPurchaseCall;
                    clearPendingPurchase();
                    if (pending != null) {
                        pending.reject("Failed to launch " + storeName() + " purchase UI", "PURCHASE_FAILED", e);
                    }
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "getBuyIntent RemoteException", e);
            // Resets state in case the failure came after any of it was set; harmless otherwise.
            clearPendingPurchase();
            call.reject(storeName() + " billing service call failed", "SERVICE_UNAVAILABLE", e);
        } catch (Exception e) {
            // Anything else (e.g. an ExecutionException from callBounded) must
            // still settle the call so the JS Promise is never left pending.
            Log.e(TAG, "Unexpected error starting purchase", e);
            clearPendingPurchase();
            call.reject("Unexpected error starting " + storeName() + " purchase", "PURCHASE_FAILED", e);
        }
    }

    @PluginMethod
    public void getPendingPurchases(PluginCall call) {
        JSArray purchases = new JSArray();

        // An unreachable store service resolves with an empty list rather
        // than rejecting.
        if (!isStoreInstalled() || !ensureBound()) {
            Log.w(TAG, "getPendingPurchases: " + storeName() + " billing service unavailable, returning empty list");
            JSObject ret = new JSObject();
            ret.put("purchases", purchases);
            call.resolve(ret);
            return;
        }

        try {
            String packageName = getContext().getPackageName();
            // A null continuation token requests the first page of purchases; only that page is
            // read here.
            Bundle result = billingService.getPurchases(API_VERSION, packageName, itemType(), null);
            int responseCode = result.getInt("RESPONSE_CODE", -1);
            if (responseCode != BILLING_RESULT_OK) {
                Log.w(TAG, "getPurchases failed with response code " + responseCode);
                JSObject ret = new JSObject();
                ret.put("purchases", purchases);
                call.resolve(ret);
                return;
            }

            ArrayList<String> purchaseDataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList != null) {
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    // Signatures are paired with purchase data by index. A shorter or missing
                    // signature list leaves the signature null for the unmatched entries.
                    String signature = signatureList != null && i < signatureList.size()
                            ? signatureList.get(i) : null;

                    // Entries that fail verification or do not parse as JSON are dropped
                    // individually; the rest are still returned.
                    if (!Security.verifyPurchase(publicKey(), purchaseData, signature)) {
                        Log.w(TAG, "Skipping pending purchase with invalid signature");
                        continue;
                    }

                    try {
                        JSONObject json = new JSONObject(purchaseData);
                        JSObject entry = new JSObject();
                        entry.put("sku", json.optString("productId", null));
                        entry.put("purchaseToken", extractPurchaseToken(json));
                        entry.put("payload", json.optString("developerPayload", null));
                        entry.put("signature", signature);
                        entry.put("originalJson", purchaseData);
                        purchases.put(entry);
                    } catch (JSONException e) {
                        Log.w(TAG, "Skipping pending purchase with malformed JSON", e);
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPurchases RemoteException", e);
        }

        JSObject ret = new JSObject();
        ret.put("purchases", purchases);
        call.resolve(ret);
    }

    @PluginMethod
    public void consume(PluginCall call) {
        if (!supportsConsume()) {
            call.reject(storeName() + " subscriptions are not consumable", "DEVELOPER_ERROR");
            return;
        }

        String purchaseToken = call.getString("purchaseToken");
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            call.reject("Missing required parameter: purchaseToken", "DEVELOPER_ERROR");
            return;
        }
        if (!isStoreInstalled() || !ensureBound()) {
            call.reject("Could not bind to the " + storeName() + " billing service", "SERVICE_UNAVAILABLE");
            return;
        }

        try {
            String packageName = getContext().getPackageName();
            int responseCode = billingService.consumePurchase(API_VERSION, packageName, purchaseToken);
            // ITEM_NOT_OWNED counts as success. Repeating a consume for a token that was already
            // consumed still resolves ok.
            if (responseCode == BILLING_RESULT_OK || responseCode == BILLING_RESULT_ITEM_NOT_OWNED) {
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } else {
                call.reject("consumePurchase failed with response code " + responseCode, "PURCHASE_FAILED");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "consumePurchase RemoteException", e);
            call.reject(storeName() + " billing service call failed", "SERVICE_UNAVAILABLE", e);
        }
    }

    /**
     * Routes an activity result to the named {@link IabBillingPlugin}
     * instance. Returns whether the result was handled.
     */
    public static boolean handleActivityResult(Bridge bridge, String pluginName, int requestCode, int resultCode, Intent data) {
        // The host activity forwards its results here. Other request codes, or a plugin name that
        // does not map to an IabBillingPlugin, return false so the host can handle them itself.
        if (requestCode != RC_PURCHASE || bridge == null) {
            return false;
        }
        PluginHandle handle = bridge.getPlugin(pluginName);
        Object instance = handle != null ? handle.getInstance() : null;
        if (!(instance instanceof IabBillingPlugin)) {
            return false;
        }
        ((IabBillingPlugin) instance).handlePurchaseResult(requestCode, resultCode, data);
        return true;
    }

    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PURCHASE) {
            return;
        }
        // Snapshot and clear the pending state before anything else. A duplicate result, or the
        // launch watchdog firing later, then finds no pending call and cannot settle this call a
        // second time.
        PluginCall call = pendingPurchaseCall;
        String expectedPayload = pendingExpectedPayload;
        // How long the store's purchase screen was up before it returned.
        long elapsedMs = purchaseLaunchedAt > 0
                ? SystemClock.elapsedRealtime() - purchaseLaunchedAt : -1;
        clearPendingPurchase();

        if (call == null) {
            Log.w(TAG, "Received " + storeName() + " purchase result with no pending call");
            return;
        }

        int intentResponseCode = data != null ? data.getIntExtra("RESPONSE_CODE", -1) : -1;
        Log.i(TAG, "purchase result store=" + storeName() + " resultCode=" + resultCode
                + " responseCode=" + intentResponseCode + " elapsedMs=" + elapsedMs
                + " hasData=" + (data != null) + " sawPause=" + pausedSincePurchaseLaunch
                + " intentV2=" + lastLaunchUsedIntentV2);
        if (resultCode != Activity.RESULT_OK || intentResponseCode == BILLING_RESULT_USER_CANCELED) {
            // Example: launched at elapsedRealtime 50 000 and the result arrives at 50 800, so
            // elapsedMs is 800, below 1 200. A non-OK result without response code 1 is then
            // PURCHASE_ABORTED; at 51 500 it would be USER_CANCELED. An explicit code 1 is always
            // USER_CANCELED, and elapsedMs of -1 (no launch timestamp) never counts as aborted.
            if (intentResponseCode != BILLING_RESULT_USER_CANCELED
                    && elapsedMs >= 0 && elapsedMs < CANCEL_MIN_HUMAN_MS) {
                // No explicit user-cancel code, but the screen vanished before
                // a human could have acted on it: report it as aborted.
                Log.e(TAG, storeName() + " purchase screen closed itself after " + elapsedMs
                        + "ms — treating as aborted, not canceled");
                // Device and store diagnostics travel as reject data, so the caller can tell a
                // self-closing store screen apart from a real cancel.
                JSObject ctx = deviceInfoObject();
                ctx.put("elapsedMs", elapsedMs);
                ctx.put("sawPause", pausedSincePurchaseLaunch);
                call.reject(storeName() + " closed its purchase screen after " + elapsedMs
                        + "ms without a result", "PURCHASE_ABORTED", ctx);
                return;
            }
            call.reject("Purchase canceled by user (elapsedMs=" + elapsedMs + ")", "USER_CANCELED");
            return;
        }

        // RESULT_OK with a missing response code (-1) or a non-zero code falls through to the
        // generic failure below.
        if (data != null && intentResponseCode == BILLING_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Both extras are required before the signature check runs.
            if (purchaseData == null || signature == null) {
                call.reject(storeName() + " purchase result was missing purchase data", "PURCHASE_FAILED");
                return;
            }

            if (!Security.verifyPurchase(publicKey(), purchaseData, signature)) {
                call.reject("Purchase signature verification failed", "SIGNATURE_INVALID");
                return;
            }

            try {
                JSONObject json = new JSONObject(purchaseData);
                String purchaseToken = extractPurchaseToken(json);
                String returnedPayload = json.optString("developerPayload", null);
                // The payload must match exactly what purchase() sent. A mismatch is reported as
                // SIGNATURE_INVALID, and it is checked before the token.
                if (returnedPayload == null || !returnedPayload.equals(expectedPayload)) {
                    Log.e(TAG, "developerPayload mismatch on purchase result — refusing to bind purchase to caller");
                    call.reject("Purchase payload did not match the requested payload", "SIGNATURE_INVALID");
                    return;
                }
                if (purchaseToken == null) {
                    call.reject(storeName() + " purchase result was missing a purchase token", "PURCHASE_FAILED");
                    return;
                }

                JSObject ret = new JSObject();
                ret.put("purchaseToken", purchaseToken);
                ret.put("payload", returnedPayload);
                ret.put("signature", signature);
                ret.put("originalJson", purchaseData);
                call.resolve(ret);
            } catch (JSONException e) {
                Log.e(TAG, "Malformed purchase data JSON", e);
                call.reject(storeName() + " returned malformed purchase data", "PURCHASE_FAILED", e);
            }
            return;
        }

        call.reject(storeName() + " purchase failed with response code " + intentResponseCode, "PURCHASE_FAILED");
    }

    private void bindStoreService() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Intent serviceIntent = new Intent(bindAction());
        // Setting the package makes this an explicit service intent, which bindService requires on
        // Android 5.0 and later.
        serviceIntent.setPackage(marketPackage());

        // A fresh latch per attempt, so a later ensureBound() call can retry
        // the bind instead of waiting on an already-spent latch.
        final CountDownLatch latch = new CountDownLatch(1);
        // Published before bindService so callbacks from this attempt find and count down this
        // latch.
        bindLatch = latch;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                // Reads whichever latch is current when the callback runs, rather than the one
                // created alongside this connection.
                CountDownLatch current = bindLatch;
                if (current != null) {
                    current.countDown();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // No explicit re-bind here; a later call re-binds lazily via
                // ensureBound() if needed.
                Log.w(TAG, storeName() + " billing service disconnected");
                // The latch is not touched. It already reached zero on connect, so the next
                // ensureBound() sees a spent latch and rebinds.
                billingService = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Clear the handle and let the next ensureBound() re-bind.
                Log.w(TAG, storeName() + " billing binding died");
                billingService = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // The service returned a null binder, so onServiceConnected()
                // will never be called for this connection. Release the latch
                // now so ensureBound() fails fast instead of timing out.
                Log.w(TAG, storeName() + " billing service returned a null binding");
                billingService = null;
                CountDownLatch current = bindLatch;
                if (current != null) {
                    current.countDown();
                }
            }
        };

        try {
            boolean bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // bindService() returning false means no connection callback
                // will arrive for this attempt; release the latch so a later
                // ensureBound() fails fast instead of waiting its full timeout.
                latch.countDown();
            }
        } catch (Exception e) {
            // No connection callback will arrive either; release the latch now.
            Log.e(TAG, "bindService threw", e);
            latch.countDown();
        }
    }

    /**
     * Synchronized so concurrent callers share one rebind instead of each starting their own. A
     * caller can block for up to BIND_TIMEOUT_MS. If bindService returned false or threw, the
     * latch is already at zero, so the wait returns at once and the result is false.
     */
    private synchronized boolean ensureBound() {
        if (billingService != null) {
            return true;
        }

        // A missing or already counted-down latch with no live service means
        // the previous bind attempt is over: start a fresh one before waiting.
        // A still-pending latch is left alone and waited on.
        CountDownLatch latch = bindLatch;
        // A latch at zero with no live service means connect and then disconnect, a null binding,
        // or a failed bind. In every case the old attempt will never produce a service.
        if (latch == null || latch.getCount() == 0) {
            Log.i(TAG, "ensureBound: previous bind is dead, rebinding to " + storeName());
            // Release any stale connection before registering a fresh one.
            unbindQuietly();
            // The old connection is released first so it is not left registered beside the new
            // one.
            bindStoreService();
            latch = bindLatch;
        }
        // Wait, bounded, for the bind attempt to settle.
        try {
            // An interrupt ends the wait early. The flag is restored, and the result still depends
            // only on whether a service arrived.
            latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (billingService == null) {
            Log.w(TAG, "ensureBound: still not bound after " + BIND_TIMEOUT_MS + "ms");
        }
        return billingService != null;
    }

    /**
     * Unbinds the current {@link ServiceConnection}, if any, ignoring an
     * already-unbound connection, and forgets it. Leaves
     * {@link #billingService} untouched.
     */
    private void unbindQuietly() {
        Context context = getContext();
        ServiceConnection oldConnection = serviceConnection;
        if (oldConnection != null && context != null) {
            try {
                context.unbindService(oldConnection);
            } catch (IllegalArgumentException ignored) {
                // Already unbound (or never successfully bound at the
                // framework level): nothing left to release.
            }
            serviceConnection = null;
        }
    }

    private boolean isStoreInstalled() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            // Only the package's presence is checked; the billing service may still fail to bind.
            context.getPackageManager().getPackageInfo(marketPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * pausedSincePurchaseLaunch and lastLaunchUsedIntentV2 are left as they are, so the result log
     * and deviceInfo can still read them after the call is settled.
     */
    private void clearPendingPurchase() {
        pendingPurchaseCall = null;
        pendingExpectedPayload = null;
        purchaseLaunchedAt = 0;
    }

    /**
     * "purchaseToken" is preferred and "token" is the fallback. An empty value counts as missing,
     * so the result is either null or non-empty.
     */
    private static String extractPurchaseToken(JSONObject json) {
        String token = json.optString("purchaseToken", null);
        if (token == null || token.isEmpty()) {
            token = json.optString("token", null);
        }
        return (token == null || token.isEmpty()) ? null : token;
    }
}
