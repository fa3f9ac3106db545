// Stand-in for the vendor's application links library (its application link service): plain
// stand-in, no links are configured and none can be made.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.ReciprocalActionException;

import java.net.URI;
import java.util.Collections;

public class DefaultApplicationLinkService implements MutatingApplicationLinkService
{
    public ApplicationLink getApplicationLink(ApplicationId id)
    {
        return null;
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type)
    {
        return Collections.emptyList();
    }

    public ApplicationLink addApplicationLink(ApplicationId id, ApplicationType type, ApplicationLinkDetails details)
    {
        throw new UnsupportedOperationException("Application links are not available");
    }

    public ApplicationLink createApplicationLink(ApplicationType type, ApplicationLinkDetails details)
    {
        throw new UnsupportedOperationException("Application links are not available");
    }

    public void deleteApplicationLink(ApplicationLink link)
    {
    }

    public boolean isAdminUserInRemoteApplication(URI url, String username, String password)
    {
        return false;
    }

    public void createReciprocalLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password)
            throws ReciprocalActionException
    {
        throw new UnsupportedOperationException("Application links are not available");
    }

    public void configureAuthenticationForApplicationLink(ApplicationLink link, AuthenticationScenario scenario,
                                                          String username, String password)
    {
        throw new UnsupportedOperationException("Application links are not available");
    }
}
