/*
 * Supplies the Myket-specific values that the shared IabBillingPlugin base works from: store name,
 * package, service bind action, public key, item type, and consuming allowed.
 */
package ir.lanlelio.app.billing;

import com.getcapacitor.CapacitorPlugin;

/**
 * Myket's billing: in-app products, consumed once they are delivered.
 */
@CapacitorPlugin(name = "MyketBilling")
public class MyketBillingPlugin extends IabBillingPlugin {

    @Override
    protected String storeName() {
        return "Myket";
    }

    @Override
    protected String marketPackage() {
        return "ir.mservices.market";
    }

    @Override
    protected String bindAction() {
        return "ir.mservices.market.InAppBillingService.BIND";
    }

    @Override
    protected String publicKey() {
        return getConfig().getString("publicKey");
    }

    @Override
    protected String itemType() {
        return "inapp";
    }

    @Override
    protected boolean supportsConsume() {
        // With true, consume accepts a token here, while Bazaar's false makes the same call reject
        // with DEVELOPER_ERROR.
        return true;
    }
}
