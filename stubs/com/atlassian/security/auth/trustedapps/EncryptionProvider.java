// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// RSA keys from java.security, encoded as X.509 (public) and PKCS#8 (private). Fetching another
// application's identity over the network is not available in this stand-in.
package com.atlassian.security.auth.trustedapps;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public class EncryptionProvider {
    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    public Application getApplicationCertificate(String url) throws ApplicationRetriever.RetrievalException {
        // Every call throws, with the URL in the message, whereas the real provider fetches the
        // application's certificate from that URL.
        throw new ApplicationRetriever.RetrievalException("Cannot retrieve the application certificate from " + url);
    }

    public PublicKey toPublicKey(byte[] encodedKey) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    public PrivateKey toPrivateKey(byte[] encodedKey) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
    }

    public KeyPair generateNewKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        generator.initialize(KEY_SIZE);
        return generator.generateKeyPair();
    }

    public String generateUID() {
        return UUID.randomUUID().toString();
    }
}
