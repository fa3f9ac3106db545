// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.descriptors):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebPanel;

public interface WebPanelModuleDescriptor extends ModuleDescriptor<WebPanel>
{
    String getLocation();

    WebLabel getWebLabel();
}
