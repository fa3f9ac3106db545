// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

public class ApplicationId
{
    private final String id;

    public ApplicationId(String id)
    {
        this.id = id;
    }

    public String get()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ApplicationId && id.equals(((ApplicationId) o).id);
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
