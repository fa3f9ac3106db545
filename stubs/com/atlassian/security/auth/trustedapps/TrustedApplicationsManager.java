// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// looks up this server's identity and the applications it trusts.
package com.atlassian.security.auth.trustedapps;

public interface TrustedApplicationsManager {

    /**
     * @return the trusted application, or null
     */
    TrustedApplication getTrustedApplication(String id);

    CurrentApplication getCurrentApplication();
}
