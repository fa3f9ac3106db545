// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

public interface EntityLinkService
{
    Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type);
}
