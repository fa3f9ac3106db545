/*
 * Extends the default web interface manager so that, whenever the plugin manager reports dev mode,
 * every requested section gets one extra placeholder item and every location gets one extra
 * placeholder section, each appended after the real descriptors. The placeholders share an
 * abstract base that supplies a fixed link, a "Plugin Point" label and a tooltip naming the key a
 * plugin author would use. Nearly all of the base's module metadata is null or a no-op. Dev mode
 * is checked on every call, so switching it on or off takes effect on the next lookup with no
 * cached state.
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

/**
 * Registered as the Spring bean "webInterfaceManager" and marked so that plugins can obtain it.
 */
@AvailableToPlugins
@Component("webInterfaceManager")
public class FisheyeWebInterfaceManager extends DefaultWebInterfaceManager
{
    /**
     * The same object as the accessor given to super, seen through a type that can answer the dev
     * mode question.
     */
    private final PluginManagerInterfaces manager;

    @Autowired
    public FisheyeWebInterfaceManager(PluginAccessor pluginManager, WebFragmentHelper webFragmentHelper)
    {
        super(pluginManager, webFragmentHelper);
        // The accessor passed in must also implement PluginManagerInterfaces; otherwise this cast
        // throws ClassCastException and the bean cannot be built.
        this.manager = (PluginManagerInterfaces) pluginManager;
    }

    @Override
    public boolean hasSectionsForLocation(String location)
    {
        // In dev mode every location reports that it has sections, even one with no plugin
        // contributions, so that its placeholder section can appear.
        return manager.isDevModeEnabled() || super.hasSectionsForLocation(location);
    }

    @Override
    public List<WebItemModuleDescriptor> getItems(String section)
    {
        if (manager.isDevModeEnabled())
        {
            // A new list is built instead of adding to the one super returns, so super's result is
            // left unchanged.
            List<WebItemModuleDescriptor> list = new ArrayList<WebItemModuleDescriptor>();
            list.addAll(super.getItems(section));
            // The placeholder always goes last. For section "system.admin", its tooltip reads "Add
            // your own links here using this section key: system.admin".
            list.add(new DevModeWebItem(section, getWebFragmentHelper()));
            return list;
        }
        return super.getItems(section);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location)
    {
        if (manager.isDevModeEnabled())
        {
            List<WebSectionModuleDescriptor> items = new ArrayList<WebSectionModuleDescriptor>();
            items.addAll(super.getSections(location));
            // The argument order here is the reverse of DevModeWebItem: fragment helper first,
            // then location.
            items.add(new DevModeWebSection(getWebFragmentHelper(), location));
            return items;
        }
        return super.getSections(location);
    }

    /**
     * A placeholder item that belongs to a section and not to a location, so getLocation returns
     * null.
     */
    public static class DevModeWebItem extends AbstractWebItemSectionModuleDescriptor implements WebItemModuleDescriptor
    {
        /**
         * The section key is kept here and is also passed to the base as its tooltip text.
         */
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

    /**
     * A placeholder section that belongs to a location, so getSection returns null.
     */
    public static class DevModeWebSection extends AbstractWebItemSectionModuleDescriptor implements WebSectionModuleDescriptor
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

    /**
     * Implements both the item and the section interfaces, so a single set of display and metadata
     * methods serves both placeholders. The tooltip string holds the section or location key.
     */
    public static abstract class AbstractWebItemSectionModuleDescriptor implements WebItemModuleDescriptor, WebSectionModuleDescriptor
    {
        private WebFragmentHelper fragmentHelper;
        private String tooltip;

        public AbstractWebItemSectionModuleDescriptor(WebFragmentHelper fragmentHelper, String tooltip)
        {
            this.tooltip = tooltip;
            this.fragmentHelper = fragmentHelper;
        }

        public WebLink getLink()
        {
            Element link = new DOMElement("a");
            link.add(new DOMText("http://confluence.atlassian.com/display/FECRUDEV/Web+Item+Module+Type"));
            // A new link element with fixed text is built on each call, with this descriptor as
            // owner and no context.
            return new DefaultWebLink(link, fragmentHelper, null, this);
        }

        public WebIcon getIcon()
        {
            return null;
        }

        public String getStyleClass()
        {
            // Every placeholder, item or section, carries the same style class and the same weight
            // of 10.
            return "dev-mode-web-item";
        }

        public int getWeight()
        {
            return 10;
        }

        public WebLabel getWebLabel()
        {
            Element link = new DOMElement("<span>");
            link.add(new DOMText("Plugin Point"));
            return new DefaultWebLabel(link, fragmentHelper, null, this);
        }

        public WebLabel getTooltip()
        {
            Element link = new DOMElement("<span>");
            // The key is appended as is; a null key would show the text "null".
            link.add(new DOMText("Add your own links here using this section key: " + tooltip));
            return new DefaultWebLabel(link, fragmentHelper, null, this);
        }

        /**
         * No condition, context provider or parameters are supplied, so nothing limits when a
         * placeholder is shown.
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

        /**
         * Placeholders are created fresh on each getItems or getSections call and are not tracked,
         * so these lifecycle callbacks and init and destroy have nothing to do.
         */
        public void enabled()
        {

        }

        public void disabled()
        {
        }

        /**
         * No plugin owns a placeholder, so all of its identity, key and resource lookups return
         * null.
         */
        public String getPluginKey()
        {
            return null;
        }

        public String getKey()
        {
            return null;
        }

        public String getName()
        {
            return null;
        }

        public String getDescription()
        {
            return null;
        }

        public Class<Void> getModuleClass()
        {
            return null;
        }

        public Void getModule()
        {
            return null;
        }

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
         * A minimum of 0.0 paired with an always-true check means a placeholder never has a Java
         * version requirement.
         */
        public Float getMinJavaVersion()
        {
            return 0.0f;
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

        public String getCompleteKey()
        {
            return null;  
        }
    }
}
