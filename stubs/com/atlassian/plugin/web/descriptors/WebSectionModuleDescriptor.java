// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.descriptors):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.model.WebLabel;

public interface WebSectionModuleDescriptor extends ModuleDescriptor<Void>
{
    String getLocation();

    WebLabel getWebLabel();
}
