package com.evbevex.fisheye.ctl;

import com.atlassian.fisheye.web.NetworkLocation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlOptions;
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
        new ShutdownService(new NetworkLocation(setControlBind("")), null).start();

        File zip = new File(tmp.getRoot(), "cli.zip");
        String output = backup(zip);
        assertTrue(output, output.contains("Backup completed in: " + zip.getPath()));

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

    @Test
    public void controlPortUsesTheControlKeySetInTheConfig() throws Exception {
        NetworkLocation bind = new NetworkLocation(setControlBind(" control-key=\"local-key\""));
        // the running instance loads the changed config.xml before its control service starts
        AppConfig.getsConfig().setConfig(RootConfig.parseDocument(AppConfig.getConfigurationFile(), new XmlOptions()));
        new ShutdownService(bind, null).start();

        File zip = new File(tmp.getRoot(), "cli.zip");
        String output = backup(zip);
        assertTrue(output, output.contains("Backup completed in: " + zip.getPath()));
        // a client sending the built-in key instead gets no answer
        Socket client = new Socket(bind.getInetAddress(), bind.getPort());
        client.getOutputStream().write("evbevex\r\n\r\n".getBytes("UTF-8"));
        assertEquals("", IOUtils.toString(client.getInputStream(), "UTF-8"));
        client.close();
    }

    /** Sets control-bind in config.xml to a free local port, followed by the given attributes, and returns it. */
    private static String setControlBind(String attributes) throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String bind = "127.0.0.1:" + free.getLocalPort();
        free.close();
        File config = AppConfig.getConfigurationFile();
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8")
                .replaceFirst("control-bind=\"[^\"]*\"", "control-bind=\"" + bind + "\"" + attributes), "UTF-8");
        return bind;
    }

    /** Runs the backup command into {@code zip}, checks that it succeeded and returns what it printed. */
    private static String backup(File zip) throws Exception {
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
        return output.toString("UTF-8");
    }
}
