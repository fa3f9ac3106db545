// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource;

import java.util.Locale;

/**
 * What the host tells the web resource framework.
 */
public interface WebResourceIntegration
{
    String getBaseUrl(UrlMode urlMode);

    Locale getLocale();
}
