/*
 * Supplies the plugin web-fragment framework with instances of the condition and context-provider
 * classes that plugins name, with i18n text, and with rendered Velocity fragments. loadCondition
 * and loadContextProvider both reject blank names and then share loadComponent. That method loads
 * the class through the plugin first and falls back to ClassLoaderUtils, then builds the instance
 * through whichever container the plugin exposes. Text lookups go through an I18nResolver module
 * tracker created in the constructor, and rendering is handed straight to VelocityHelper.
 */
package com.atlassian.fisheye.plugin.web;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.plugin.AutowireCapablePlugin;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.module.ContainerManagedPlugin;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.WebFragmentHelper;
import com.atlassian.plugin.web.conditions.ConditionLoadingException;
import com.atlassian.sal.api.message.I18nResolver;
import com.evbevex.fisheye.web.util.PluginModuleInstanceTracker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FisheyeWebFragmentHelper implements WebFragmentHelper{

	private final VelocityHelper velocityHelper;
	/**
	 * Tracks I18nResolver module instances using the plugin accessor and event manager;
	 * getI18nValue asks it for the current module on every call instead of holding one resolver.
	 */
	private final PluginModuleInstanceTracker<I18nResolver> moduleTracker;

	@Autowired
	public FisheyeWebFragmentHelper(VelocityHelper velocityHelper,
	        PluginAccessor pluginAccessor,
                PluginEventManager pluginEventManager) {
	    this.velocityHelper = velocityHelper;
        this.moduleTracker = new PluginModuleInstanceTracker<I18nResolver>(pluginAccessor, pluginEventManager, I18nResolver.class);
	}

    public Condition loadCondition(String className, Plugin plugin) throws ConditionLoadingException {
        assertClassNameNotBlank(className, plugin, "condition");
        return loadComponent(className, plugin);
    }

    /**
     * Rejects null, empty and whitespace-only names, and puts the component kind ("condition" or
     * "context provider") and the plugin key in the message.
     */
    private void assertClassNameNotBlank(String className, Plugin plugin, String type) throws ConditionLoadingException {
        if (StringUtils.isBlank(className)) {
            throw new ConditionLoadingException("null or empty " + type + " class name in plugin " + plugin.getKey());
        }
    }

    public ContextProvider loadContextProvider(String className, Plugin plugin) throws ConditionLoadingException {
        assertClassNameNotBlank(className, plugin, "context provider");
        return loadComponent(className, plugin);
    }

    /**
     * T is inferred from the caller's return type, so the casts below are unchecked and the class
     * is not verified against Condition or ContextProvider here.
     */
    private <T> T loadComponent(String className, Plugin plugin) throws ConditionLoadingException {
        Class<T> clazz;
        try
        {
            clazz = plugin.loadClass(className, FisheyeWebFragmentHelper.class);
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                // Reached only when the plugin cannot see the class; ClassLoaderUtils gets this
                // helper as the calling class, so names visible outside the plugin can still
                // resolve.
                clazz = ClassLoaderUtils.loadClass(className, FisheyeWebFragmentHelper.class);
            }
            catch (ClassNotFoundException fallbackException)
            {
                // Thrown only when both lookups fail, and the plugin's own ClassNotFoundException
                // is kept as the cause.
                throw new ConditionLoadingException("Failed to load class '" + className + "' for plugin " + plugin.getName(), e);
            }
        }

        // Checked before AutowireCapablePlugin, so a plugin that implements both types gets its
        // instance from the container accessor's createBean.
        if (plugin instanceof ContainerManagedPlugin)
        {
            return (T) ((ContainerManagedPlugin) plugin).getContainerAccessor().createBean(clazz);
        }
        else if (plugin instanceof AutowireCapablePlugin)
        {
            return (T) ((AutowireCapablePlugin) plugin).autowire(clazz, AutowireCapablePlugin.AutowireStrategy.AUTOWIRE_BY_CONSTRUCTOR);
        }
        else
        {
            // A class that loaded successfully still fails here when the plugin offers neither way
            // to construct it.
            throw new ConditionLoadingException("Failed to load class '" + className
                    + "': Plugin " + plugin.getName() + " is not AutowireCapable");
        }
    }

    public String getI18nValue(String key, List<?> arguments, Map<String, Object> context) {
        // A null argument list becomes an empty array, and the context map is not used. Any
        // element that is not Serializable makes toArray throw ArrayStoreException.
        return moduleTracker.getModule().getText(key, arguments == null ? new Serializable[0] : arguments.toArray(new Serializable[arguments.size()]));
    }

	public String renderVelocityFragment(String fragment, Map<String, Object> params) {
		return velocityHelper.renderVelocityFragment(fragment, params);
	}

}
