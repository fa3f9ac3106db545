/*
 * Two end-to-end tests plus static helpers that OptimizeIndexesTest also uses. setUp copies the
 * shipped home into a temporary app home and writes an instance config.xml with fresh ports and an
 * admin. launch runs FishEyeCtl with one command in a new JVM, writing its output to a file in the
 * instance folder. awaitStart polls the instance log, and stop runs the stop command and waits for
 * both processes to exit.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.FishEyeCtl;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the server as the launcher does ("FishEyeCtl run", in its own JVM because a stop ends
 * the JVM), on free loopback ports, with a system admin named in config.xml (as after a restore),
 * and stops it through the control port ("FishEyeCtl stop").
 */
public class RunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appHome;
    private File instanceDir;
    private int webPort;
    /**
     * Kept in a field so that tearDown can destroy a server left running by a failed assertion.
     */
    private Process server;

    @Before
    public void setUp() throws IOException {
        appHome = tmp.newFolder("home");
        instanceDir = tmp.newFolder("inst");
        File shippedHome = CrucibleTestInstance.findProjectDir("src/main/home");
        FileUtils.copyDirectory(shippedHome, appHome);

        // freePort closes its socket, so another process could take either port before the server
        // binds it.
        int controlPort = freePort();
        webPort = freePort();
        // Each replaceFirst relies on its pattern appearing in the shipped file; an unmatched
        // pattern leaves the text unchanged without error. The admins element goes just before the
        // closing security tag.
        String config = FileUtils.readFileToString(new File(appHome, "config.xml"), "UTF-8")
                .replaceFirst("control-bind=\"[^\"]*\"", "control-bind=\"127.0.0.1:" + controlPort + "\"")
                .replaceFirst("<http bind=\"[^\"]*\"", "<http bind=\"127.0.0.1:" + webPort + "\"")
                .replaceFirst("</security>", "<admins><system-admins><user>admin</user></system-admins></admins></security>");
        FileUtils.writeStringToFile(new File(instanceDir, "config.xml"), config, "UTF-8");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void startsServesAndStopsThroughControlPort() throws Exception {
        server = launch(appHome, instanceDir, "run", "server.out");
        String log = awaitStart(server, instanceDir);
        assertFalse(log, log.contains("hash registry"));

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/").openConnection();
        // Redirects are not followed, so a redirect to a login page still counts as the server
        // answering; any status from 200 up to 499 passes.
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        assertTrue("HTTP status " + status, status >= 200 && status < 500);

        stop(server, appHome, instanceDir);
    }

    /** A MySQL-type database through the user's own driver, a jar in the instance's lib folder only (MariaDB). */
    @Test
    public void startsOnADatabaseThroughTheDriverInTheInstanceLib() throws Exception {
        String url = System.getenv("FECRU_TEST_MARIADB_URL");
        // Skipped unless the URL is set. The database name fecru_lib is appended directly to the
        // URL, so the URL must end where a database name can follow.
        Assume.assumeTrue("FECRU_TEST_MARIADB_URL not set", url != null);
        Connection admin = DriverManager.getConnection(url, "root", "");
        admin.createStatement().executeUpdate("DROP DATABASE IF EXISTS fecru_lib");
        admin.createStatement().executeUpdate("CREATE DATABASE fecru_lib CHARACTER SET utf8 COLLATE utf8_bin");
        admin.close();
        File driver = new File(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileUtils.copyFileToDirectory(driver, new File(instanceDir, "lib"));
        File config = new File(instanceDir, "config.xml");
        FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace("</config>", "<database type=\"mysql\">"
                + "<connection driver=\"org.mariadb.jdbc.Driver\" driverSource=\"user\" jdbcurl=\"" + url + "fecru_lib\" username=\"root\" password=\"\"/>"
                + "</database></config>"), "UTF-8");

        // Removing the driver jar from the child's classpath leaves the copy in the instance lib
        // folder as the only place the server can load the driver from.
        server = launch(appHome, instanceDir, "run", "server.out", System.getProperty("java.class.path").replace(driver.getPath(), ""));
        String log = awaitStart(server, instanceDir);
        assertTrue(log, log.contains("Database started."));
        stop(server, appHome, instanceDir);
    }

    /** Waits until the started server logs that it has started; returns the log so far. */
    static String awaitStart(Process server, File instanceDir) throws Exception {
        File log = new File(instanceDir, "var/log/fisheye.log");
        // Polls every 500 ms for up to three minutes. A dead process or a passed deadline fails at
        // once, showing the captured server.out.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!(log.isFile() && FileUtils.readFileToString(log, "UTF-8").contains("Server started on"))) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                fail("server did not start:\n" + FileUtils.readFileToString(new File(instanceDir, "server.out"), "UTF-8"));
            }
            Thread.sleep(500);
        }
        return FileUtils.readFileToString(log, "UTF-8");
    }

    /** Stops the server through its control port ("FishEyeCtl stop") and waits until it has ended. */
    static void stop(Process server, File appHome, File instanceDir) throws Exception {
        Process stop = launch(appHome, instanceDir, "stop", "stop.out");
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, stop.exitValue());
        // Waiting on the server confirms that the stop ended the server's JVM with status 0, not
        // merely that the stop command exited.
        assertTrue("server did not stop", server.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }

    /**
     * Passes this JVM's classpath, so the child runs the same classes as the test.
     */
    static Process launch(File appHome, File instanceDir, String command, String output) throws IOException {
        return launch(appHome, instanceDir, command, output, System.getProperty("java.class.path"));
    }

    static Process launch(File appHome, File instanceDir, String command, String output, String classPath) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true",
                "-Dfisheye.home=" + appHome.getAbsolutePath(),
                "-Dfisheye.inst=" + instanceDir.getAbsolutePath()));
        // Version strings without the 1. prefix mean Java 9 or later, where the add-opens flags
        // exist and are needed; Java 8 would reject them.
        if (!System.getProperty("java.version").startsWith("1.")) {
            // the proxy and scripting libraries define classes through java.lang reflection; GWT RPC
            // reads the java.util collections' fields
            cmd.addAll(Arrays.asList("--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.util=ALL-UNNAMED"));
        }
        cmd.addAll(Arrays.asList("-cp", classPath, FishEyeCtl.class.getName(), command));
        // The child runs in the instance folder with stderr merged into stdout and written to the
        // named file, which awaitStart prints on failure.
        return new ProcessBuilder(cmd).directory(instanceDir).redirectErrorStream(true)
                .redirectOutput(new File(instanceDir, output)).start();
    }

    /**
     * Binding port 0 on loopback lets the OS choose a free port, which is then released. The port
     * is only likely, not certain, to stay free.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
