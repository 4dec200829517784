/*
 * Makes an RSA key pair per instance and signs text as a store would, so tests can produce both
 * genuine and foreign signatures.
 */
package ir.lanlelio.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** A paying store's signing key, made by the test: base64 public key and SHA1withRSA signatures. */
public final class Signer {
    private final KeyPair keys;

    public Signer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    public String publicKey() {
        // X.509 encoding in base64 on one line, the form that verifyPurchase decodes into a key.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // Signs the UTF-8 bytes, which are the bytes verifyPurchase checks.
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
