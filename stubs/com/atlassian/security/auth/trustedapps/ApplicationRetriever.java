// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// fetches another application's identity.
package com.atlassian.security.auth.trustedapps;

public interface ApplicationRetriever {

    Application getApplication() throws RetrievalException;

    class RetrievalException extends Exception {
        public RetrievalException(String message) {
            super(message);
        }
    }
}
