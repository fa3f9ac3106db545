// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource;

/**
 * No plugins are loaded, so the web resources never change and the counter stays 0.
 */
public class WebResourceBatchingStateCounterImpl implements WebResourceBatchingStateCounter
{
    public long getBatchingStateCounter()
    {
        return 0;
    }
}
