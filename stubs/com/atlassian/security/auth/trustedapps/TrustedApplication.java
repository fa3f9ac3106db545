// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// an application whose requests this server trusts, within its request conditions.
package com.atlassian.security.auth.trustedapps;

public interface TrustedApplication extends Application {

    /**
     * @return the name, or null if none was given
     */
    String getName();

    RequestConditions getRequestConditions();
}
