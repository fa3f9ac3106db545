// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.List;
import java.util.Map;

public interface WebInterfaceManager
{
    boolean hasSectionsForLocation(String location);

    List<WebSectionModuleDescriptor> getSections(String location);

    List<WebItemModuleDescriptor> getItems(String section);

    List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map context);

    List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context);

    List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> context);

    List<WebPanelModuleDescriptor> getDisplayableWebPanelDescriptors(String location, Map<String, Object> context);
}
