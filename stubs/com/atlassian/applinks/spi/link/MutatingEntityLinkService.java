// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.link):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.EntityType;

public interface MutatingEntityLinkService extends EntityLinkService
{
    EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink link);

    EntityLinkBuilderFactory getEntityLinkBuilderFactory();
}
