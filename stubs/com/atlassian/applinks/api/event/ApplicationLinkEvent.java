// Stand-in for the vendor's application links library (com.atlassian.applinks.api.event):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * An application link was added, changed or removed.
 */
public class ApplicationLinkEvent
{
    private final ApplicationLink applicationLink;

    public ApplicationLinkEvent(ApplicationLink applicationLink)
    {
        this.applicationLink = applicationLink;
    }

    public ApplicationLink getApplicationLink()
    {
        return applicationLink;
    }
}
