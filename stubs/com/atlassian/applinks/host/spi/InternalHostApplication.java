// Stand-in for the vendor's application links library (com.atlassian.applinks.host.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.spi;

import java.net.URI;

public interface InternalHostApplication extends HostApplication
{
    URI getIconUrl();

    URI getDocumentationBaseUrl();
}
