package ir.lanlelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import storeapp.StoreBillingService;
import storeapp.StorePurchaseActivity;

/**
 * The host's part on a Robolectric device: the store stand-in installed as Bazaar (with Intent-V2) and as
 * Myket (without), a stock phone, MainActivity launched, and calls made through the bridge as the web layer
 * makes them.
 */
public final class Host {
    public static final String BAZAAR = "com.farsitel.bazaar";
    public static final String MYKET = "ir.mservices.market";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /** {@code myketService}: the binder Myket's billing service hands out, or null for the stand-in's. */
    public Host(IBinder myketService) {
        Application app = RuntimeEnvironment.getApplication();
        install(app, BAZAAR, "ir.cafebazaar.pardakht.InAppBillingService.BIND", "25.1", true, null);
        install(app, MYKET, "ir.mservices.market.InAppBillingService.BIND", "12.4", false, myketService);
        // A stock phone: only installed activities start, and the settings app shows an app's details.
        shadowOf(app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        IntentFilter details = new IntentFilter("android.settings.APPLICATION_DETAILS_SETTINGS");
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, details);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void install(Application app, String store, String bindAction, String version,
                                boolean intentV2, IBinder service) {
        PackageInfo info = new PackageInfo();
        info.packageName = store;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = store;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean(StoreBillingService.INTENT_V2_SUPPORT, intentV2);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(new ComponentName(store, StorePurchaseActivity.class.getName()));
        Intent bind = new Intent(bindAction).setPackage(store);
        if (service == null) {
            service = Robolectric.buildService(StoreBillingService.class, bind).create().get().onBind(bind);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(store, StoreBillingService.class.getName()), service);
    }

    public CompletableFuture<JSObject> start(String plugin, String method, String data) throws JSONException {
        return activity.getBridge().callPluginMethod(plugin, method, new JSObject(data));
    }

    /** Runs the device until the call settles (null) or MainActivity starts a screen for result (returned). */
    public IntentForResult awaitScreen(CompletableFuture<JSObject> call) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // A plain startActivity is recorded too, with no request code.
            if (started != null && started.requestCode >= 0) {
                return started;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("the call neither settled nor started a screen");
            }
            Thread.sleep(5);
        }
        return null;
    }

    /** The screen covers MainActivity for {@code shownMs} on the device's clock, then its result comes back. */
    public void returnFromScreen(IntentForResult started, long shownMs, int resultCode, Intent data) {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shownMs));
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume();
    }

    /** Makes the call; a purchase screen it opens is run and looked at by a user for two seconds, unpaid. */
    public JSObject call(String plugin, String method, String data) throws Exception {
        CompletableFuture<JSObject> call = start(plugin, method, data);
        for (IntentForResult started; (started = awaitScreen(call)) != null; ) {
            StorePurchaseActivity screen =
                    Robolectric.buildActivity(StorePurchaseActivity.class, started.intent).setup().get();
            returnFromScreen(started, 2_000, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        return answer(call);
    }

    /** A settled call's answer: the resolved data, or the rejection's code, message and data. */
    public static JSObject answer(CompletableFuture<JSObject> call) throws Exception {
        try {
            return call.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            PluginCall.Rejection rejection = (PluginCall.Rejection) e.getCause();
            return new JSObject().put("code", rejection.code).put("message", rejection.getMessage())
                    .put("data", rejection.data);
        }
    }
}
