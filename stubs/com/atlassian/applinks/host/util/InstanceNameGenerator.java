// Stand-in for the vendor's application links library (com.atlassian.applinks.host.util):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.util;

import java.net.MalformedURLException;
import java.net.URL;

public class InstanceNameGenerator
{
    /**
     * @return the host name of the url, with the port when it has one ("example.com:8060")
     */
    public String generateInstanceName(String url) throws MalformedURLException
    {
        URL parsed = new URL(url);
        return parsed.getPort() < 0 ? parsed.getHost() : parsed.getHost() + ":" + parsed.getPort();
    }
}
