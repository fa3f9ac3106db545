// Stand-in for the vendor's application links library (com.atlassian.applinks.host.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.EntityType;

public class DefaultEntityReference implements EntityReference
{
    private final String key;
    private final String name;
    private final EntityType type;

    public DefaultEntityReference(String key, String name, EntityType type)
    {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public EntityType getType()
    {
        return type;
    }
}
