/*
 * init parses the module element once: it requires a key and a class and loads the class through
 * the plugin. getModule then builds the module with the class's no-argument constructor on its
 * first call and reuses that instance until disabled drops it. Subclasses only fix the module
 * type.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;
import org.dom4j.Element;

/**
 * Base of the application's plugin module types: a module element with key, name, description
 * and module class, whose module is made on first use.
 */
public abstract class BaseModuleDescriptor<T> implements ModuleDescriptor<T>, StateAware {
    private Plugin plugin;
    private String key;
    private String name;
    private String description;
    private Class<T> moduleClass;
    private T module;

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
        this.description = element.elementTextTrim("description");
        String className = element.attributeValue("class");
        // name and description may be missing and stay null; a missing key or class rejects the
        // module.
        if (key == null || className == null) {
            throw new PluginParseException("Module of plugin " + plugin.getKey() + " needs a key and a class");
        }
        try {
            this.moduleClass = plugin.loadClass(className, getClass());
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("Cannot load module class " + className + " of plugin " + plugin.getKey());
        }
    }

    public String getCompleteKey() {
        // Example: plugin key "com.example.gutters" and module key "blame" give
        // "com.example.gutters:blame".
        return plugin.getKey() + ":" + key;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public synchronized T getModule() {
        // The method is synchronized, so concurrent first calls create only one instance.
        if (module == null) {
            try {
                module = moduleClass.newInstance();
            } catch (InstantiationException e) {
                throw new PluginParseException("Cannot create module " + getCompleteKey() + ": " + e.getMessage());
            } catch (IllegalAccessException e) {
                throw new PluginParseException("Cannot create module " + getCompleteKey() + ": " + e.getMessage());
            }
        }
        return module;
    }

    public void enabled() {
    }

    public void disabled() {
        // Clearing the instance makes the next getModule after re-enabling create a new one.
        module = null;
    }
}
