package ir.lanlelio.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ir.lanlelio.app.billing.BazaarBillingPlugin;
import ir.lanlelio.app.billing.IabBillingPlugin;
import ir.lanlelio.app.billing.MyketBillingPlugin;

/**
 * The app's start: hosts the web layer and its store billing plugins.
 */
public class MainActivity extends BridgeActivity {

    // The names the billing plugins are registered under (their @CapacitorPlugin names).
    private static final String[] BILLING_PLUGINS = {"BazaarBilling", "MyketBilling"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BazaarBillingPlugin.class);
        registerPlugin(MyketBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every billing plugin is handed the result: only the one with a pending purchase settles it.
        for (String pluginName : BILLING_PLUGINS) {
            IabBillingPlugin.handleActivityResult(getBridge(), pluginName, requestCode, resultCode, data);
        }
    }
}
