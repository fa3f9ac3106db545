// Stand-in for the vendor's application links library (com.atlassian.applinks.host.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

import java.net.URI;

/**
 * This application, as the application links library sees it.
 */
public interface HostApplication
{
    ApplicationId getId();

    URI getBaseUrl();

    String getName();

    ApplicationType getType();

    Iterable<EntityReference> getLocalEntities();

    boolean doesEntityExist(String key, Class<? extends EntityType> type);

    boolean doesEntityExistNoPermissionCheck(String key, Class<? extends EntityType> type);

    EntityReference toEntityReference(Object entity);

    EntityReference toEntityReference(String key, Class<? extends EntityType> type);

    boolean canManageEntityLinksFor(EntityReference entity);

    boolean hasPublicSignup();
}
