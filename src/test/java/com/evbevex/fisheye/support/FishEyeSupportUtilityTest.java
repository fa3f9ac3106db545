package com.evbevex.fisheye.support;

import com.evbevex.fisheye.AppConfig;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The support zip holds the instance's config.xml with its secrets taken out.
 */
public class FishEyeSupportUtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipHoldsTheConfigWithoutItsPasswords() throws Exception {
        File instance = tmp.newFolder("inst");
        File config = new File(instance, "config.xml");
        String defaults = IOUtils.toString(getClass().getResource("/config.xml"), "UTF-8");
        FileUtils.writeStringToFile(config, defaults.replace("</config>",
                "<smtp host=\"mail.example.com\" username=\"mailer\" password=\"hunter2\"/>\n</config>"), "UTF-8");
        AppConfig.setInstanceDir(instance);
        AppConfig.setConfigurationFile(config);
        AppConfig.getsConfig().load(config);

        File zip = new FishEyeSupportUtility().createSupportZip(false, true, false, false);
        assertTrue(zip.getPath(), zip.getName().matches("fisheye_support_\\d+\\.zip"));
        assertEquals(new File(instance, "var/tmp/support"), zip.getParentFile());

        ZipFile entries = new ZipFile(zip);
        try {
            List<? extends ZipEntry> names = Collections.list(entries.entries());
            assertEquals(1, names.size());
            String zipped = IOUtils.toString(entries.getInputStream(entries.getEntry("config.xml")), "UTF-8");
            assertTrue(zipped, zipped.contains("host=\"mail.example.com\" username=\"mailer\""));
            assertFalse(zipped, zipped.contains("hunter2"));
        } finally {
            entries.close();
        }
        assertTrue(FileUtils.readFileToString(config, "UTF-8").contains("hunter2"));
    }

    /** The logs are the one the server writes (log4j.xml: var/log/fisheye.log) and the days rolled over */
    @Test
    public void zipHoldsTheLiveLogAndTheRolledOnes() throws Exception {
        File instance = tmp.newFolder("inst");
        FileUtils.writeStringToFile(new File(instance, "var/log/fisheye.log"), "today", "UTF-8");
        FileUtils.writeStringToFile(new File(instance, "var/log/fisheye.log.2026-01-01"), "new year", "UTF-8");
        AppConfig.setInstanceDir(instance);

        ZipFile zip = new ZipFile(new FishEyeSupportUtility().createSupportZip(true, false, false, false));
        try {
            assertEquals("today", IOUtils.toString(zip.getInputStream(zip.getEntry("var/log/fisheye.log")), "UTF-8"));
            assertEquals("new year", IOUtils.toString(zip.getInputStream(zip.getEntry("var/log/fisheye.log.2026-01-01")), "UTF-8"));
        } finally {
            zip.close();
        }
    }
}
