// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource.cdn):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource.cdn;

public interface CDNStrategy
{
    boolean supportsCdn();

    String transformRelativeUrl(String relativeUrl);
}
