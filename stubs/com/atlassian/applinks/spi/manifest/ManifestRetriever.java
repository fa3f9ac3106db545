// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.manifest):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.manifest;

import com.atlassian.applinks.spi.Manifest;

import java.net.URI;

public interface ManifestRetriever
{
    Manifest getManifest(URI url) throws ManifestNotFoundException;
}
