// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.util):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.util;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

public interface TypeAccessor
{
    <T extends ApplicationType> T getApplicationType(Class<T> typeClass);

    <T extends EntityType> T getEntityType(Class<T> typeClass);
}
