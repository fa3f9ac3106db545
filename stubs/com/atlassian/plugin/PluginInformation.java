// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

import java.util.Map;

public interface PluginInformation
{
    String getDescription();

    String getVersion();

    String getVendorName();

    Map<String, String> getParameters();
}
