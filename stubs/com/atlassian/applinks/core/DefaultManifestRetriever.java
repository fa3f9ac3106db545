// Stand-in for the vendor's application links library (its manifest download): plain stand-in,
// no remote application's manifest is ever fetched.
package com.atlassian.applinks.core;

import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;

import java.net.URI;

public class DefaultManifestRetriever implements ManifestRetriever
{
    public Manifest getManifest(URI url) throws ManifestNotFoundException
    {
        throw new ManifestNotFoundException("No manifest available for " + url);
    }
}
