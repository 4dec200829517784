/*
 * Supplies the Bazaar-specific values that the shared IabBillingPlugin base works from: store
 * name, package, service bind action, public key, item type, and no consuming.
 */
package ir.lanlelio.app.billing;

import com.getcapacitor.CapacitorPlugin;

/**
 * Cafe Bazaar's billing: subscriptions, which cannot be consumed.
 */
@CapacitorPlugin(name = "BazaarBilling")
public class BazaarBillingPlugin extends IabBillingPlugin {

    @Override
    protected String storeName() {
        return "Bazaar";
    }

    @Override
    protected String marketPackage() {
        return "com.farsitel.bazaar";
    }

    @Override
    protected String bindAction() {
        return "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    }

    @Override
    protected String publicKey() {
        return getConfig().getString("publicKey");
    }

    @Override
    protected String itemType() {
        // The isAvailable answer reports this as itemType, as the tests assert for this store.
        return "subs";
    }

    @Override
    protected boolean supportsConsume() {
        return false;
    }
}
