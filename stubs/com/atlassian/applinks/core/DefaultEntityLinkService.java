// Stand-in for the vendor's application links library (its entity link service): plain stand-in,
// no entity links are configured and none can be made.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;

import java.util.Collections;

public class DefaultEntityLinkService implements MutatingEntityLinkService
{
    public Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type)
    {
        return Collections.emptyList();
    }

    public EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink link)
    {
        throw new UnsupportedOperationException("Application links are not available");
    }

    public EntityLinkBuilderFactory getEntityLinkBuilderFactory()
    {
        throw new UnsupportedOperationException("Application links are not available");
    }
}
