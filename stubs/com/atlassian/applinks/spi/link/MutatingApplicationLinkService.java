// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.link):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationException;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.sal.api.net.ResponseException;

import java.net.URI;

public interface MutatingApplicationLinkService extends ApplicationLinkService
{
    ApplicationLink addApplicationLink(ApplicationId id, ApplicationType type, ApplicationLinkDetails details);

    ApplicationLink createApplicationLink(ApplicationType type, ApplicationLinkDetails details) throws ManifestNotFoundException;

    void deleteApplicationLink(ApplicationLink link);

    boolean isAdminUserInRemoteApplication(URI url, String username, String password) throws ResponseException;

    void createReciprocalLink(URI remoteRpcUrl, URI localRpcUrl, String username,
            String password) throws ReciprocalActionException;

    void configureAuthenticationForApplicationLink(ApplicationLink link, AuthenticationScenario scenario, String username,
                                                   String password) throws AuthenticationConfigurationException;
}
