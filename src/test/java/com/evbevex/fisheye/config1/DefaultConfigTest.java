/*
 * Parses the bundled config.xml and small hand-built documents through the generated
 * ConfigDocument types. The tests check schema validity, the configured bind addresses, the
 * control bind used when the attribute is absent, and that backup schedule enumeration values
 * survive a write and a reparse.
 */
package com.evbevex.fisheye.config1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/**
 * The config.xml an instance starts from: it must be valid against the schema and name the
 * ports the server binds.
 */
public class DefaultConfigTest {

    @Test
    public void defaultConfigIsValidAndBindsWebAndControlPorts() throws Exception {
        InputStream in = getClass().getResourceAsStream("/config.xml");
        ConfigDocument doc = ConfigDocument.Factory.parse(in);
        assertTrue(doc.validate());
        ConfigDocument.Config config = doc.getConfig();
        assertEquals(":8060", config.getWebServer().getHttp().getBind());
        assertEquals("127.0.0.1:8059", config.getControlBind());
        assertEquals(0, config.getRepositoryArray().length);
        assertTrue(config.getRepositoryDefaults().isSetAllow());
    }

    @Test
    public void controlBindHasADefault() throws Exception {
        // An empty config element still reports a control bind, so the schema supplies a default
        // for the attribute; that default's port differs from the shipped file's 8059.
        ConfigDocument doc = ConfigDocument.Factory.parse("<config xmlns='http://www.evbevex.com/fisheye/config-1'/>");
        assertEquals("127.0.0.1:8078", doc.getConfig().getControlBind());
    }

    @Test
    public void backupScheduleTypesOfTheFirstCommitResolve() throws Exception {
        ConfigDocument doc = ConfigDocument.Factory.newInstance();
        BackupType.Schedule schedule = doc.addNewConfig().addNewBackup().addNewSchedule();
        schedule.setTime("02:30");
        schedule.setEnabled(true);
        schedule.setFrequency(BackupFrequencyType.Enum.forString("WEEKDAYS"));
        schedule.addNewItems().addNewItem().setName(BackupItemType.Enum.forString("sql"));
        assertTrue(doc.validate());
        // Reparsing xmlText() shows that the item name is written as its enumeration text and read
        // back as the same value.
        ConfigDocument copy = ConfigDocument.Factory.parse(doc.xmlText());
        assertEquals("sql", copy.getConfig().getBackup().getSchedule().getItems().getItemArray(0).getName().toString());
    }
}
