// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.application):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.application;

import com.atlassian.applinks.api.ApplicationType;

public class TypeId
{
    private final String id;

    public TypeId(String id)
    {
        this.id = id;
    }

    /**
     * @return the id of the type, made from its interface name
     */
    public static TypeId getTypeId(ApplicationType type)
    {
        return new TypeId(type.getClass().getName());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TypeId && id.equals(((TypeId) o).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
