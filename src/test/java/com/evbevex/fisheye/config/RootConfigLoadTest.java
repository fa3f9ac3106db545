package com.evbevex.fisheye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.AppConfig;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading the configuration at startup: the shipped config.xml is read and validated, completed
 * by the upgrade step, given a server id and saved; the saved file must load again.
 */
public class RootConfigLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultConfigLoadsIsCompletedSavedAndLoadsAgain() throws Exception {
        AppConfig.setInstanceDir(tmp.getRoot());
        File config = new File(tmp.getRoot(), "config.xml");
        FileUtils.copyURLToFile(getClass().getResource("/config.xml"), config);

        RootConfig first = new RootConfig();
        first.load(config);
        String sid = first.getConfig().getLicense().getSID();
        assertNotNull(sid);
        assertTrue(first.getConfig().getSecurity().getAvatar().isSetDisabled());

        RootConfig second = new RootConfig();
        second.load(config);
        assertEquals(sid, second.getConfig().getLicense().getSID());
        assertEquals("127.0.0.1:8059", second.getConfig().getControlBind());
        assertTrue(second.getConfig().getRepositoryDefaults().getChangesetDiscussions().getEnabled());
    }
}
