/*
 * Checks that verifyPurchase accepts only a signature made by the given key over the exact data,
 * and rejects each altered case below.
 */
package ir.lanlelio.app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.lanlelio.app.Signer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyTheStoresSignatureOverTheSameDataPasses() throws Exception {
        Signer store = new Signer();
        String data = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}";
        String signature = store.sign(data);

        assertTrue(Security.verifyPurchase(store.publicKey(), data, signature));
        // Changing one character of the data breaks the signature.
        assertFalse(Security.verifyPurchase(store.publicKey(), data.replace("t1", "t2"), signature));
        assertFalse(Security.verifyPurchase(store.publicKey(), data, new Signer().sign(data)));
        // An empty key or a null signature fails the emptiness check before any crypto runs.
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(store.publicKey(), data, null));
        // A key string that is not this store's key is rejected too.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }
}
