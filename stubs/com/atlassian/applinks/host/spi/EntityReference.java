// Stand-in for the vendor's application links library (com.atlassian.applinks.host.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.EntityType;

public interface EntityReference
{
    String getKey();

    String getName();

    EntityType getType();
}
