// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.link):
// plain stand-in, no links are configured.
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

    private ApplicationLinkDetails(String name, URI displayUrl, URI rpcUrl)
    {
        this.name = name;
        this.displayUrl = displayUrl;
        this.rpcUrl = rpcUrl;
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

    public static class Builder
    {
        private String name;
        private URI displayUrl;
        private URI rpcUrl;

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

        public ApplicationLinkDetails build()
        {
            return new ApplicationLinkDetails(name, displayUrl, rpcUrl);
        }
    }
}
