package com.evbevex.fisheye.ctl;

import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.FishEyeCtl;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the server as the launcher does ("FishEyeCtl run", in its own JVM because a stop ends
 * the JVM), on free loopback ports, and stops it through the control port ("FishEyeCtl stop").
 */
public class RunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appHome;
    private File instanceDir;
    private int webPort;
    private Process server;

    @Before
    public void setUp() throws IOException {
        appHome = tmp.newFolder("home");
        instanceDir = tmp.newFolder("inst");
        File shippedHome = CrucibleTestInstance.findProjectDir("src/main/home");
        FileUtils.copyDirectory(shippedHome, appHome);

        int controlPort = freePort();
        webPort = freePort();
        String config = FileUtils.readFileToString(new File(appHome, "config.xml"), "UTF-8")
                .replaceFirst("control-bind=\"[^\"]*\"", "control-bind=\"127.0.0.1:" + controlPort + "\"")
                .replaceFirst("<http bind=\"[^\"]*\"", "<http bind=\"127.0.0.1:" + webPort + "\"");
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
        server = launch("run", "server.out");
        File log = new File(instanceDir, "var/log/fisheye.log");
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!(log.isFile() && FileUtils.readFileToString(log, "UTF-8").contains("Server started on"))) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                fail("server did not start:\n" + FileUtils.readFileToString(new File(instanceDir, "server.out"), "UTF-8"));
            }
            Thread.sleep(500);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/").openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        assertTrue("HTTP status " + status, status >= 200 && status < 500);

        Process stop = launch("stop", "stop.out");
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, stop.exitValue());
        assertTrue("server did not stop", server.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }

    private Process launch(String command, String output) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true",
                "-Dfisheye.home=" + appHome.getAbsolutePath(),
                "-Dfisheye.inst=" + instanceDir.getAbsolutePath()));
        if (!System.getProperty("java.version").startsWith("1.")) {
            // the proxy and scripting libraries define classes through java.lang reflection; GWT RPC
            // reads the java.util collections' fields
            cmd.addAll(Arrays.asList("--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.util=ALL-UNNAMED"));
        }
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), FishEyeCtl.class.getName(), command));
        return new ProcessBuilder(cmd).directory(instanceDir).redirectErrorStream(true)
                .redirectOutput(new File(instanceDir, output)).start();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
