// Stand-in for the vendor's plugin framework (com.atlassian.plugin.osgi.container.impl):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.osgi.container.impl;

import java.util.List;
import java.util.Map;

/**
 * Which host packages (and versions) are offered to plugins.
 */
public class DefaultPackageScannerConfiguration
{
    private final String currentHostVersion;
    private List<String> packageIncludes;
    private List<String> packageExcludes;
    private Map<String, String> packageVersions;

    public DefaultPackageScannerConfiguration(String currentHostVersion)
    {
        this.currentHostVersion = currentHostVersion;
    }

    public void setPackageIncludes(List<String> packageIncludes)
    {
        this.packageIncludes = packageIncludes;
    }

    public void setPackageExcludes(List<String> packageExcludes)
    {
        this.packageExcludes = packageExcludes;
    }

    public void setPackageVersions(Map<String, String> packageVersions)
    {
        this.packageVersions = packageVersions;
    }
}
