// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// adds, lists and removes trusted applications.
package com.atlassian.security.auth.trustedapps;

public interface TrustedApplicationsConfigurationManager {

    TrustedApplication addTrustedApplication(Application application, RequestConditions requestConditions);

    Application getApplicationCertificate(String url) throws ApplicationRetriever.RetrievalException;

    Iterable<TrustedApplication> getTrustedApplications();

    /**
     * @return false if there was no such application
     */
    boolean deleteApplication(String id);
}
