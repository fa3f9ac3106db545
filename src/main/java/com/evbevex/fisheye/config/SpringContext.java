/*
 * Holds one Spring application context in a static field so code outside Spring can look up,
 * create and autowire beans through static calls. As a registered listener, it stores the context
 * when a ContextRefreshedEvent arrives and clears it on a ContextClosedEvent, passing each of
 * these events to the single DelegatingFisheyePluginManager bean. Every lookup method goes through
 * getApplicationContext, so calls made before the first refresh or after close throw; isSetup lets
 * callers test first.
 */
package com.evbevex.fisheye.config;

import com.atlassian.fisheye.plugin.DelegatingFisheyePluginManager;

import java.util.Collection;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class SpringContext implements ApplicationListener {
    /**
     * Static, so every instance and every static caller share the same context; null means not yet
     * refreshed or already closed.
     */
    private static ApplicationContext applicationContext;

    public SpringContext() {
    }

    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext context = ((ContextRefreshedEvent) event).getApplicationContext();
            // The context must be stored before the lookup below, because getComponentByClass
            // reads it through getApplicationContext.
            setApplicationContext(context);

            DelegatingFisheyePluginManager pluginManager = getComponentByClass(DelegatingFisheyePluginManager.class);
            pluginManager.onContextRefreshedEvent((ContextRefreshedEvent) event);
        } else if (event instanceof ContextClosedEvent) {
            DelegatingFisheyePluginManager pluginManager = getComponentByClass(DelegatingFisheyePluginManager.class);
            pluginManager.onContextClosedEvent((ContextClosedEvent) event);
            // Cleared only after the plugin manager has been notified, since that lookup still
            // needs the context.
            setApplicationContext(null);
        }
    }

    public static ApplicationContext getApplicationContext() {
        if (applicationContext == null) {
            throw new RuntimeException("Application Context not initialised.");
        }
        return applicationContext;
    }

    public static boolean isSetup() {
        return applicationContext != null;
    }

    public static void setApplicationContext(ApplicationContext appContext) {
        applicationContext = appContext;
    }

    public static void autowireObject(Object o) {
        // 4 = autodetect autowire mode
        getApplicationContext().getAutowireCapableBeanFactory().autowireBeanProperties(o, 4, false);
    }

    public static <T> T createComponent(Class<T> clazz) {
        // Uses the same autodetect mode 4 as autowireObject, with dependency checking off; the
        // cast to T is unchecked.
        return (T) getApplicationContext().getAutowireCapableBeanFactory().createBean(clazz, 4, false);
    }

    public static <T> T createComponent(Class<T> clazz, int autoWireStrategy) {
        return (T) getApplicationContext().getAutowireCapableBeanFactory().createBean(clazz, autoWireStrategy, false);
    }

    public static <T> T getComponent(String name) {
        // Unchecked cast: a bean of another type shows up as a ClassCastException where the caller
        // assigns the result.
        return (T) getApplicationContext().getBean(name);
    }

    public static <T> T getComponent(Class<T> clazz, String name) {
        return getApplicationContext().getBean(name, clazz);
    }

    public static <T> T getComponentByClass(Class<T> moduleClass) {
        // exactly one bean of the requested type must be registered
        final Map<String, T> beans = getApplicationContext().getBeansOfType(moduleClass);
        if (beans.size() == 1)
            return beans.values().iterator().next();

        // Reached for zero or for two or more beans; with no matching bean, for example, the
        // message ends in "but found 0".
        throw new RuntimeException("Expected one bean of class " + moduleClass + " but found " + (beans.size()));
    }

    public static <T> Collection<T> getComponentsByClass(Class<T> moduleClass) {
        final Map<String, T> beans = getApplicationContext().getBeansOfType(moduleClass);
        // Yields an empty collection rather than throwing when no bean of the type is registered.
        return beans.values();
    }

    public static boolean isBeanPresent(String name) {
        return getApplicationContext().containsBean(name);
    }

}
