/*
 * Extends the default web-interface manager so that, while the plugin manager reports dev mode,
 * pages show where plugins can add links. Each location reports having sections, and every section
 * or location query gets one placeholder descriptor appended after the inherited results. The
 * placeholders share an abstract base that implements both the item and section descriptor
 * interfaces. That base uses fixed keys and a weight of 10, and builds its label, tooltip and link
 * from DOM elements rendered through the same WebFragmentHelper. Outside dev mode every query is
 * passed through to the superclass unchanged.
 */
package com.atlassian.fisheye.plugin.web;

import com.atlassian.fisheye.plugin.PluginManagerInterfaces;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.DefaultWebInterfaceManager;
import com.atlassian.plugin.web.WebFragmentHelper;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.DefaultWebLabel;
import com.atlassian.plugin.web.model.DefaultWebLink;
import com.atlassian.plugin.web.model.WebIcon;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;
import com.atlassian.plugin.web.model.WebParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.dom.DOMElement;
import org.dom4j.dom.DOMText;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@AvailableToPlugins
@Component ("webInterfaceManager")
public class FisheyeWebInterfaceManager extends DefaultWebInterfaceManager
{
    private final PluginManagerInterfaces manager;

    @Autowired
    public FisheyeWebInterfaceManager(PluginAccessor pluginManager, WebFragmentHelper webFragmentHelper)
    {
        super(pluginManager, webFragmentHelper);
        // The injected PluginAccessor must also implement PluginManagerInterfaces, or construction
        // fails with a ClassCastException; the cast is kept only to ask about dev mode.
        this.manager = (PluginManagerInterfaces) pluginManager;
    }

    @Override
    public boolean hasSectionsForLocation(String location)
    {
        // In dev mode every location counts as having sections, so pages render their placeholder
        // even where no plugin contributes a section.
        return manager.isDevModeEnabled() || super.hasSectionsForLocation(location);
    }

    @Override
    public List<WebItemModuleDescriptor> getItems(String section)
    {
        if (manager.isDevModeEnabled())
        {
            // The inherited items are copied into a new list so that appending the placeholder
            // never changes the list the superclass returned.
            List<WebItemModuleDescriptor> list = new ArrayList<WebItemModuleDescriptor>();
            list.addAll(super.getItems(section));
            // Added last, with the section key passed along so the tooltip can tell the developer
            // which key to use.
            list.add(new DevModeWebItem(section, getWebFragmentHelper()));
            return list;
        }
        return super.getItems(section);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location)
    {
        if (manager.isDevModeEnabled()) {
            List<WebSectionModuleDescriptor> items = new ArrayList<WebSectionModuleDescriptor>();
            items.addAll(super.getSections(location));
            // Same pattern as getItems: copies the inherited sections, then appends one
            // placeholder carrying the location key.
            items.add(new DevModeWebSection(getWebFragmentHelper(), location));
            return items;
        }
        return super.getSections(location);
    }


    // Placeholder item shown inside a section; it reports the section key it was created for and a
    // null location.
    public static class DevModeWebItem extends AbstractDevModeWebItemSectionModuleDescriptor implements WebItemModuleDescriptor
    {
        private String section;

        public DevModeWebItem(String section, WebFragmentHelper fragmentHelper)
        {
            super(fragmentHelper, section);
            this.section = section;
        }

        public String getSection()
        {
            return section;
        }

        public String getLocation()
        {
            return null;
        }
    }

    // Placeholder section shown at a location; it reports its location key and a null section.
    public static class DevModeWebSection extends AbstractDevModeWebItemSectionModuleDescriptor implements WebSectionModuleDescriptor
    {
        private String location;

        public DevModeWebSection(WebFragmentHelper fragmentHelper, String location)
        {
            super(fragmentHelper, location);
            this.location = location;
        }

        public String getLocation()
        {
            return location;
        }

        public String getSection()
        {
            return null;
        }
    }

    // Base shared by both placeholders; only getSection and getLocation differ between them. The
    // tooltip field holds the section or location key that is shown to the developer.
    public static abstract class AbstractDevModeWebItemSectionModuleDescriptor implements
                                                                                         WebItemModuleDescriptor,
                                                                                         WebSectionModuleDescriptor
    {
        private WebFragmentHelper fragmentHelper;
        private String tooltip;

        public AbstractDevModeWebItemSectionModuleDescriptor(WebFragmentHelper fragmentHelper, String tooltip)
        {
            this.tooltip = tooltip;
            this.fragmentHelper = fragmentHelper;
        }


        /**
         * The anchor element's text is a fixed documentation address. DefaultWebLink receives this
         * descriptor as its owner and null in place of an id.
         */
        public WebLink getLink()
        {
            Element link = new DOMElement("a");
            link.add(new DOMText("http://confluence.atlassian.com/display/FECRUDEV/Web+Item+Module+Type"));
            return new DefaultWebLink(link, fragmentHelper, null, this);
        }

        public WebIcon getIcon()
        {
            return null;
        }

        public String getStyleClass()
        {
            return "dev-mode-web-item";
        }

        public int getWeight()
        {
            // The fixed weight of 10 decides where the placeholder sorts among the weights of the
            // real descriptors.
            return 10;
        }

        public WebLabel getWebLabel()
        {
            // The label always reads "Plugin Point" and is rendered through the shared fragment
            // helper like any other label.
            Element link = new DOMElement("<span>");
            link.add(new DOMText("Plugin Point"));
            return new DefaultWebLabel(link, fragmentHelper, null, this);
        }

        public WebLabel getTooltip()
        {
            Element link = new DOMElement("<span>");
            // For a section key "system.admin" the tooltip reads "Add your own links here using
            // this section key: system.admin".
            link.add(new DOMText("Add your own links here using this section key: " + tooltip));
            return new DefaultWebLabel(link, fragmentHelper, null, this);
        }

        /**
         * The placeholders supply no condition, context provider or web params; these accessors
         * return null.
         */
        public Condition getCondition()
        {
            return null;
        }

        public ContextProvider getContextProvider()
        {
            return null;
        }

        public WebParam getWebParams()
        {
            return null;
        }


        public void enabled()
        {
        }

        public void disabled()
        {
        }

        /**
         * Every placeholder, item or section, reports this same complete key, plugin key and key,
         * so placeholders cannot be told apart by key.
         */
        public String getCompleteKey()
        {
            return "com.atlassian.devmode:webitem";
        }

        public String getPluginKey()
        {
            return "com.atlassian.devmode";
        }

        public String getKey()
        {
            return "webitem";
        }

        public String getName()
        {
            return null;
        }

        public String getDescription()
        {
            return null;
        }

        /**
         * There is no module class or module instance; the Void type matches the null return
         * values.
         */
        public Class<Void> getModuleClass()
        {
            return null;
        }

        public Void getModule()
        {
            return null;
        }

        /**
         * init and both destroy methods do nothing, so a placeholder holds no state beyond its
         * helper and tooltip.
         */
        public void init(Plugin plugin, Element element) throws PluginParseException
        {
            
        }

        public boolean isEnabledByDefault()
        {
            return false;
        }

        public boolean isSystemModule()
        {
            return false;
        }

        public void destroy(Plugin plugin)
        {
            
        }

        /**
         * Reports a minimum Java version of 0 and always reports that it satisfies that minimum.
         */
        public Float getMinJavaVersion()
        {
            return 0f;
        }

        public boolean satisfiesMinJavaVersion()
        {
            return true;
        }

        public Map<String, String> getParams()
        {
            return null;
        }

        public String getI18nNameKey()
        {
            return null;
        }

        public String getDescriptionKey()
        {
            return null;
        }

        public Plugin getPlugin()
        {
            return null;
        }

        public List<ResourceDescriptor> getResourceDescriptors()
        {
            return null;
        }

        public List<ResourceDescriptor> getResourceDescriptors(String type)
        {
            return null;
        }

        public ResourceDescriptor getResourceDescriptor(String type, String name)
        {
            return null;
        }

        public ResourceLocation getResourceLocation(String type, String name)
        {
            return null;
        }

        public void destroy()
        {
            
        }
    }
}
