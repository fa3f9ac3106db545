// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.descriptors):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.model.WebIcon;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;

public interface WebItemModuleDescriptor extends ModuleDescriptor<Void>
{
    String getSection();

    WebLink getLink();

    WebIcon getIcon();

    WebLabel getWebLabel();

    WebLabel getTooltip();

    String getStyleClass();
}
