package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.AppConfig;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The server-info service of the running program's context reports the version and the
 * application and instance folders, and withholds the folders from anonymous callers once
 * anonymous access is off.
 */
public class DefaultServerInfoServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CrucibleTestInstance instance;
    private ServerInfoService serverInfo;

    @Before
    public void setUp() throws Exception {
        instance = new CrucibleTestInstance(tmp.newFolder("inst")).open();
        serverInfo = (ServerInfoService) instance.bean("ServerInfoService");
    }

    @After
    public void tearDown() {
        instance.close();
    }

    @Test
    public void reportsVersionAndFolders() {
        // the program's version (its version-info class)
        assertEquals("3.5.2", serverInfo.getProductVersionInfo().getReleaseNumber());
        assertEquals(CrucibleTestInstance.findProjectDir("src/main/home").getPath(), serverInfo.getAppHome());
        assertEquals(instance.getInstanceDir().getPath(), serverInfo.getInstanceDir());
        assertEquals(AppConfig.getsConfig().getTimezone(), serverInfo.getServerTimeZone());
    }

    @Test
    public void foldersNeedALoginWhenAnonymousAccessIsOff() throws Exception {
        instance.addUser("alice", "alice@example.com");
        AppConfig.getsConfig().getConfig().getSecurity().setAllowAnon(false);
        try {
            serverInfo.getInstanceDir();
            fail("an anonymous caller must not see the folders");
        } catch (NotPermittedException expected) {
            // refused
        }
        String dir = instance.asUser("alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) {
                return serverInfo.getInstanceDir();
            }
        });
        assertEquals(new File(dir), instance.getInstanceDir());
    }
}
