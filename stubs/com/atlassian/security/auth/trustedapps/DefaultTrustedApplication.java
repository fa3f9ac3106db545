// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// a trusted application held in memory.
package com.atlassian.security.auth.trustedapps;

import java.security.PublicKey;

public class DefaultTrustedApplication implements TrustedApplication {
    /**
     * The encryption provider is only kept here and never read, because this stub cannot decode or
     * check certificates, whereas the real class uses it to decode the encrypted certificates of
     * incoming requests.
     */
    private final EncryptionProvider encryptionProvider;
    private final PublicKey publicKey;
    private final String id;
    private final String name;
    private final RequestConditions requestConditions;

    public DefaultTrustedApplication(EncryptionProvider encryptionProvider, PublicKey publicKey, String id, RequestConditions requestConditions) {
        this(encryptionProvider, publicKey, id, null, requestConditions);
    }

    public DefaultTrustedApplication(EncryptionProvider encryptionProvider, PublicKey publicKey, String id, String name, RequestConditions requestConditions) {
        this.encryptionProvider = encryptionProvider;
        this.publicKey = publicKey;
        this.id = id;
        this.name = name;
        this.requestConditions = requestConditions;
    }

    public String getID() {
        return id;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getName() {
        return name;
    }

    public RequestConditions getRequestConditions() {
        return requestConditions;
    }
}
