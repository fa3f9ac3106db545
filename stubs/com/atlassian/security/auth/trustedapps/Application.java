// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// an application known by its id and public key.
package com.atlassian.security.auth.trustedapps;

import java.security.PublicKey;

public interface Application {

    String getID();

    PublicKey getPublicKey();
}
