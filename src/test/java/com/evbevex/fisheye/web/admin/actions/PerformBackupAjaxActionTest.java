/*
 * Runs a backup end to end over HTTP on an embedded server on port 9102, built on the scanned
 * repository instance's Spring context. The test stores an admin password, logs in with it, and
 * posts the start request. It then polls the progress page until the JSON reports COMPLETED or 30
 * seconds pass. The last progress text must match the zip in the backup directory, including its
 * items, completion message, path and size.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.web.WebTestServer;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The admin page's backup over HTTP, behind the licence check (see {@link WebTestServer}): the
 * start call runs the backup in the background and the progress calls report its state, items,
 * messages and file as JSON.
 */
public class PerformBackupAjaxActionTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private WebTestServer web;

    /**
     * web stays null if the test failed before building the server, so only a started server is
     * stopped.
     */
    @After
    public void stopWeb() throws Exception {
        if (web != null) {
            web.stop();
        }
    }

    @Test
    public void startRunsTheBackupAndProgressReportsIt() throws Exception {
        // The password is set and saved before the server exists, so the login below can check it.
        AppConfig.getsConfig().getAdminConfig().updateAdminPassword("s3cret");
        AppConfig.getsConfig().saveConfig();
        web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9102);
        // A 302 redirect marks the accepted login, and the admin calls that follow rely on it.
        assertEquals(302, web.post("/admin/login.do", "adminPassword", "s3cret").status);

        // Only sql is requested. The progress check further down expects config as well, so config
        // is backed up alongside whatever is requested.
        WebTestServer.Response start = web.post("/admin/performBackupAjax-start.do", "path", "../web-backup.zip", "includeItems", "sql");
        // The first argument is the failure message, so a failing run shows the whole response.
        assertEquals(start.text(), "{\"worked\": true}", start.text().trim());

        String progress;
        // Polling sleeps 100 ms before each request, which gives roughly 300 polls within the
        // 30-second deadline. When the deadline passes, the loop ends and the COMPLETED assertion
        // reports the last progress text.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(100);
            progress = web.get("/admin/performBackupAjax-progress.do").text();
        } while (!progress.contains("\"state\": \"COMPLETED\"") && System.currentTimeMillis() < deadline);
        // The path and length of this file are compared exactly with the message and with fileName
        // and fileSize. The JSON must therefore name the file as File.getPath gives it, and report
        // its size on disk.
        File zip = new File(AppConfig.getsConfig().getBackupDir(), "web-backup.zip");
        assertTrue(progress, progress.contains("\"state\": \"COMPLETED\""));
        assertTrue(progress, progress.contains("\"completedItems\": [\"config\", \"sql\"], \"pendingItems\": []"));
        assertTrue(progress, progress.contains("{\"message\": \"Backup completed in: " + zip.getPath() + "\", \"type\": \"backupUpdateMessage\"}"));
        assertTrue(progress, progress.contains("\"fileName\": \"" + zip.getPath() + "\", \"fileSize\": \"" + zip.length() + "\""));

        String later = web.get("/admin/performBackupAjax-progress.do?line=1000").text();
        assertTrue(later, later.contains("\"output\": []"));
    }
}
