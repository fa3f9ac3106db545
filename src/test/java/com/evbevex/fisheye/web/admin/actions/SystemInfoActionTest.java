package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fisheye.plugin.DelegatingFisheyePluginManager;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The system information page lists the plugins the plugin framework holds, read through the
 * page's plugin data factory from the context's plugin manager (no plugins are loaded from jars).
 */
public class SystemInfoActionTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void listsThePluginFrameworksPlugins() throws Exception {
        // made as the web framework makes actions: by Spring, wired by name
        SystemInfoAction action = (SystemInfoAction) fe.getContext().getAutowireCapableBeanFactory()
                .createBean(SystemInfoAction.class, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        assertEquals("success", action.doDefault());

        DelegatingFisheyePluginManager plugins = fe.getContext().getBean(DelegatingFisheyePluginManager.class);
        assertEquals(plugins.getPlugins().size(), action.getPlugins().size());
        assertTrue(action.getPlugins().isEmpty());
        assertFalse(action.hasPlugins());
    }
}
