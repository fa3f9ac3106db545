/*
 * Keeps a lazily built set of the SCMModule instances from every enabled SCMModuleDescriptor and
 * answers repository lookups across them. The set is computed on the first getModules call. It is
 * dropped whenever a plugin is enabled, disabled, upgraded, uninstalled or refreshed, so the next
 * call rebuilds it from the PluginAccessor. Repositories are asked of each module on every call
 * and are not cached. When SCM debug logging is on, each repository, and any changelog or
 * directory browser it returns, is wrapped in a logging proxy.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.event.api.EventListener;
import com.atlassian.fisheye.plugin.descriptor.SCMModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.evbevex.fisheye.logging.Logs;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of SCMModuleManager
 */
@Component("scmModuleManager")
@AvailableToPlugins(value = SCMModuleManager.class)
public class DefaultSCMModuleManager implements SCMModuleManager
{
    private static Logger log = Logger.getLogger(DefaultSCMModuleManager.class);

    private final PluginAccessor pluginAccessor;
    /**
     * The collection is built once on the first get and again on the first get after each reset.
     * This lets the plugin event handlers below only invalidate it.
     */
    private final ResettableLazyReference<Collection<SCMModule>> modules =
            new ResettableLazyReference<Collection<SCMModule>>()
            {
                @Override
                protected Collection<SCMModule> create() throws Exception
                {
                    return getModulesImpl();
                }
            };

    @Autowired
    public DefaultSCMModuleManager(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Each flush overload only resets the cache. Rebuilding waits until the next getModules call,
     * so a burst of plugin events causes at most one rebuild.
     */
    @EventListener
    public void flush(PluginEnabledEvent e)
    {
        modules.reset();
    }

    @EventListener
    public void flush(PluginDisabledEvent e)
    {
        modules.reset();
    }

    @EventListener
    public void flush(PluginUpgradedEvent e)
    {
        modules.reset();
    }

    @EventListener
    public void flush(PluginUninstalledEvent e)
    {
        modules.reset();
    }

    @EventListener
    public void flush(PluginRefreshedEvent e)
    {
        modules.reset();
    }

    @Override
    public Collection<SCMModule> getModules()
    {
        return modules.get();
    }

    private Collection<SCMModule> getModulesImpl()
    {
        final Set<SCMModule> modules  = new HashSet<SCMModule>();
        for (SCMModuleDescriptor d : pluginAccessor.getEnabledModuleDescriptorsByClass(SCMModuleDescriptor.class))
        {
            try
            {
                // A descriptor whose getModule throws, even an Error, is logged and left out, so
                // one broken plugin does not hide the modules of the others.
                modules.add(d.getModule());
            }
            catch (Throwable t)
            {
                log.error("Error getting module for SCMModuleDescriptor " + d.getCompleteKey(), t);
            }
        }

        return modules;
    }

    @Override
    public Collection<SCMRepository> getRepositories()
    {
        Set<SCMRepository> repos = new HashSet<SCMRepository>();
        for (SCMModule m : getModules())
        {
            // Results are merged into a HashSet, so repositories that are equal by equals appear
            // once and no order is kept.
            repos.addAll(getRepositories(m));
        }
        return repos;
    }

    @Override
    public SCMRepository getRepository(String sourceName)
    {
        for (SCMModule sm : getModules())
        {
            for (SCMRepository repo : getRepositories(sm))
            {
                // The first repository whose name matches exactly, with case, is returned. Modules
                // are scanned in HashSet iteration order, and null is returned when nothing
                // matches.
                if (repo.getName().equals(sourceName))
                    return repo;
            }
        }
        return null;
    }

    private Collection<SCMRepository> getRepositories(SCMModule sm)
    {
        try
        {
            final Collection<SCMRepository> repos = sm.getRepositories();
            // Without debug logging the module's own collection is returned directly, so the
            // proxies below are built only when logging needs them.
            if (!Logs.CRUC_SCM_LOG.isDebugEnabled())
                return repos;

            Collection<SCMRepository> debugRepos = new ArrayList<SCMRepository>();
            for (SCMRepository r : repos)
                debugRepos.add(createLoggingSCMRepository(r));
            return debugRepos;
        }
        catch (Throwable e)
        {
            // Any Throwable from the module or from wrapping becomes an empty list, so
            // getRepositories and getRepository carry on with the remaining modules.
            Logs.APP_LOG.error("problem getting repositories for SCMModule " + sm.getName(), e);
            return Collections.emptyList();
        }
    }

    private Class[] getAllInterfaces(Class c)
    {
        // Interfaces of superclasses are included as well, so the proxy implements every interface
        // the target object has.
        List<Class> interfaces = ClassUtils.getAllInterfaces(c);
        return interfaces.toArray(new Class[interfaces.size()]);
    }

    private SCMRepository createLoggingSCMRepository(final SCMRepository target)
    {
        Object repo = Proxy.newProxyInstance(target.getClass().getClassLoader(),
                getAllInterfaces(target.getClass()),
                new LoggingInvocationHandler(Logs.CRUC_SCM_LOG, target)
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        final Object result = super.invoke(proxy, method, args);

                        // Only these two methods have their results wrapped again, so calls on the
                        // returned browsers are logged too. Results of every other method come
                        // back unwrapped.
                        if (method.getName().equals("getChangelogBrowser") || method.getName().equals("getDirectoryBrowser"))
                        {
                            return Proxy.newProxyInstance(
                                    result.getClass().getClassLoader(),
                                    getAllInterfaces(result.getClass()),
                                    new LoggingInvocationHandler(Logs.CRUC_SCM_LOG, result));
                        }

                        return result;
                    }
                });

        // The cast holds because the target is an SCMRepository, so that interface is among those
        // given to the proxy.
        return (SCMRepository) repo;
    }
}
