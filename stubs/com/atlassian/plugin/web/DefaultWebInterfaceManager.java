// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The web sections, items and panels of the enabled plugin modules, by location (sections,
 * panels) and section (items). Plugin conditions are not evaluated: everything is displayable.
 */
public class DefaultWebInterfaceManager implements WebInterfaceManager
{
    private final PluginAccessor pluginAccessor;
    private final WebFragmentHelper webFragmentHelper;

    public DefaultWebInterfaceManager(PluginAccessor pluginAccessor, WebFragmentHelper webFragmentHelper)
    {
        this.pluginAccessor = pluginAccessor;
        this.webFragmentHelper = webFragmentHelper;
    }

    public WebFragmentHelper getWebFragmentHelper()
    {
        return webFragmentHelper;
    }

    public boolean hasSectionsForLocation(String location)
    {
        return !getSections(location).isEmpty();
    }

    public List<WebSectionModuleDescriptor> getSections(String location)
    {
        List<WebSectionModuleDescriptor> sections = new ArrayList<WebSectionModuleDescriptor>();
        for (WebSectionModuleDescriptor descriptor : pluginAccessor.getEnabledModuleDescriptorsByClass(WebSectionModuleDescriptor.class))
        {
            if (location != null && location.equals(descriptor.getLocation()))
            {
                sections.add(descriptor);
            }
        }
        return sections;
    }

    public List<WebItemModuleDescriptor> getItems(String section)
    {
        List<WebItemModuleDescriptor> items = new ArrayList<WebItemModuleDescriptor>();
        for (WebItemModuleDescriptor descriptor : pluginAccessor.getEnabledModuleDescriptorsByClass(WebItemModuleDescriptor.class))
        {
            if (section != null && section.equals(descriptor.getSection()))
            {
                items.add(descriptor);
            }
        }
        return items;
    }

    /**
     * The context is ignored and no section condition is evaluated, so this returns the same list
     * as getSections; the plugin framework's manager instead drops sections whose conditions fail
     * for that context.
     */
    public List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map context)
    {
        return getSections(location);
    }

    /**
     * Likewise every enabled item of the section is returned, where the library filters items by
     * their conditions.
     */
    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context)
    {
        return getItems(section);
    }

    public List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> context)
    {
        List<WebPanel> panels = new ArrayList<WebPanel>();
        for (WebPanelModuleDescriptor descriptor : getDisplayableWebPanelDescriptors(location, context))
        {
            panels.add(descriptor.getModule());
        }
        return panels;
    }

    public List<WebPanelModuleDescriptor> getDisplayableWebPanelDescriptors(String location, Map<String, Object> context)
    {
        List<WebPanelModuleDescriptor> panels = new ArrayList<WebPanelModuleDescriptor>();
        for (WebPanelModuleDescriptor descriptor : pluginAccessor.getEnabledModuleDescriptorsByClass(WebPanelModuleDescriptor.class))
        {
            if (location != null && location.equals(descriptor.getLocation()))
            {
                panels.add(descriptor);
            }
        }
        return panels;
    }
}
