package com.evbevex.fisheye.ctl;

import com.atlassian.fisheye.web.NetworkLocation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The backup command sends its options over the control port; the running instance's control
 * service writes the zip with the config, the caches and the SQL export and reports its progress.
 */
public class BackupCommandTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupCommandWritesTheZipThroughTheControlPort() throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String bind = "127.0.0.1:" + free.getLocalPort();
        free.close();
        File config = AppConfig.getConfigurationFile();
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8")
                .replaceFirst("control-bind=\"[^\"]*\"", "control-bind=\"" + bind + "\""), "UTF-8");
        new ShutdownService(new NetworkLocation(bind), null).start();

        File zip = new File(tmp.getRoot(), "cli.zip");
        PrintStream out = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, "UTF-8"));
        int status;
        try {
            status = new Backup().mainImpl(new String[] {"-f", zip.getPath(), "--no-ao"});
        } finally {
            System.setOut(out);
        }
        assertEquals(output.toString("UTF-8"), 0, status);
        assertTrue(output.toString("UTF-8"), output.toString("UTF-8").contains("Backup completed in: " + zip.getPath()));

        List<String> entries = new ArrayList<String>();
        ZipFile archive = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
            entries.add(e.nextElement().getName().replaceAll("^(cache/var/cache/[^/]*/[^/]*)/.*", "$1"));
        }
        archive.close();
        String repository = "cache/var/cache/" + ScannedRepositoryInstance.REPOSITORY_NAME;
        for (String expected : new String[] {"config/config.xml", repository + "/revcache", repository + "/idx1",
                "sql/database.xml", "backup.properties"}) {
            assertTrue(expected + " in " + entries, entries.contains(expected));
        }
        assertTrue(entries.toString(), !entries.contains("ao/database.xml"));
    }
}
