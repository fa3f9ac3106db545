// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.link):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.link;

import java.net.URI;

/**
 * Name and urls of a link to be created.
 */
public class ApplicationLinkDetails
{
    private final String name;
    private final URI displayUrl;
    private final URI rpcUrl;
    private final boolean primary;

    private ApplicationLinkDetails(String name, URI displayUrl, URI rpcUrl, boolean primary)
    {
        this.name = name;
        this.displayUrl = displayUrl;
        this.rpcUrl = rpcUrl;
        this.primary = primary;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public URI getDisplayUrl()
    {
        return displayUrl;
    }

    public URI getRpcUrl()
    {
        return rpcUrl;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    public static class Builder
    {
        private String name;
        private URI displayUrl;
        private URI rpcUrl;
        private boolean primary;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder displayUrl(URI displayUrl)
        {
            this.displayUrl = displayUrl;
            return this;
        }

        public Builder rpcUrl(URI rpcUrl)
        {
            this.rpcUrl = rpcUrl;
            return this;
        }

        public Builder isPrimary(boolean primary)
        {
            this.primary = primary;
            return this;
        }

        public ApplicationLinkDetails build()
        {
            return new ApplicationLinkDetails(name, displayUrl, rpcUrl, primary);
        }
    }
}
