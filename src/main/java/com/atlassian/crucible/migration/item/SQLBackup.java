/*
 * Backs up the application's SQL database into a zip as one XML entry and restores it from such a
 * zip. For backup, getSaver binds a SaverImpl to the current database control. The SaverImpl
 * switches the database to read-only, streams the selected data through a StAX writer (optionally
 * anonymised) and then switches it back. For restore, getRestorer builds a control from the
 * configuration stored in the backup and refuses a missing target, or a non-empty one unless
 * forced. It returns a Restorer whose restore() records the batch setting in shared state and then
 * imports the entry. Database control factories come from the running Spring context when there is
 * one.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.NodeStreamReader;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.atlassian.crucible.migration.SaverFactory;
import com.atlassian.crucible.migration.xml.StAXStreamReader;
import com.atlassian.crucible.migration.xml.StAXStreamWriter;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBControlFactoryImpl;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.ctl.RestoreConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class SQLBackup extends OptionalBackupItem {
    /**
     * Writes the database entry of a backup; its control must be set through setControl before
     * backup is called, which getSaver does.
     */
    private static class SaverImpl implements Saver {
        private BackupItem backupItem;
        private DBControl control;

        public void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException {
            // Selects names that start with cru_ in any case, except those with version directly
            // after the prefix: CRU_REVIEW matches, while cru_version and cru_version_info do not.
            DBExporter exporter = new DBExporter(Pattern.compile("cru_(?!version).*", Pattern.CASE_INSENSITIVE), monitor);

            Connection connection = null;

            try {
                // Read-only mode covers the whole export and is lifted in the finally block below,
                // which also closes the connection, even when the export fails.
                control.readOnly(true);

                try {
                    zos.putNextEntry(new ZipEntry(ZIP_ENTRY));

                    connection = control.getConnection();
                    NodeStreamWriter writer = new StAXStreamWriter(new OutputStreamWriter(zos), FE_NAMESPACE);

                    // An absent property gives null, which parseBoolean reads as false, so only
                    // the value true in any letter case turns anonymising on.
                    if (Boolean.parseBoolean(properties.get(ANONYMIZE))) {
                        writer = new AnonymisingStreamWriter(writer);
                        monitor.update(Message.newWarning("Warning: this backup has been anonymised and should NOT be used as a backup. It does NOT contain your data."));
                    }

                    exporter.exportData(control.getInfo().type(), connection, writer);
                    // Flushed rather than closed, so buffered text reaches the zip entry while the
                    // zip stream passed in by the caller stays open.
                    writer.flush();
                } finally {
                    control.readOnly(false);
                    control.closeConnection(connection);
                }
            }
            catch (CruDBException e) {
                // The method declares only IOException, so database errors are wrapped with the
                // original exception kept as the cause.
                IOException ioe = new IOException("Unable to get a readonly database connection: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
            catch (SQLException e) {
                IOException ioe = new IOException("Error reading database: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        public void setBackupItem(BackupItem backupItem) {
            this.backupItem = backupItem;
        }

        public void setControl(DBControl control) {
            this.control = control;
        }
    }

    public static final String JDBC_TYPE = "sql.dbtype";
    public static final String FE_NAMESPACE = "http://www.atlassian.com/fisheye/backup-1";
    public static final String JDBC_URL = "sql.jdbcurl";
    public static final String JDBC_USERNAME = "sql.username";
    public static final String JDBC_PASSWORD = "sql.password";
    public static final String JDBC_DRIVER = "sql.driver";
    public static final String JDBC_DRIVER_SOURCE = "sql.driversource";
    public static final String ANONYMIZE = "anonymise";
    public static final String NO_BATCH = "nobatch";
    public static final String FORCE = "force";

    private static final String NAME = "sql";
    /**
     * Resolves to sql/database.xml, the single entry that both backup and restore use.
     */
    private static final String ZIP_ENTRY = NAME + "/database.xml";

    private DBControlFactory dbControlFactory = null;

    /**
     * Written by the Restorer from getRestorer and read by restore(); a direct call to restore
     * uses the last value set, which is true by default.
     */
    private boolean useBatch = true;

    public Saver getSaver(AutowireCapableBeanFactory beanFactory) {
        SaverImpl saver = SaverFactory.create(beanFactory, SaverImpl.class, this);
        // The saver reads the database of the currently running control, not one described by a
        // backup.
        saver.setControl(getBackupControl());
        return saver;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return "SQL database";
    }

    public Restorer getRestorer(final ZipFile zip, final ProgressMonitor monitor, final Map<String, String> properties) throws BackupException {
        try {
            final DBControl control = getRestoreControl(zip, properties, monitor);
            // The control is built eagerly so that both target checks fail before any Restorer is
            // returned.
            if (control.getInfo().state() == DBInfo.DBState.NO_DB) {
                throw new BackupException(String.format("Cannot open target database at: %s (%s)", control.getInfo().getConnectionInfo().getJdbcURL(), control.getErrorMessage()));
            }

            // FORCE and NO_BATCH are tested by presence only, so force with any value, even false,
            // allows overwriting; without it only a target in state NO_TABLES proceeds.
            if (!properties.containsKey(FORCE) && control.getInfo().state() != DBInfo.DBState.NO_TABLES) {
                throw new BackupException(String.format("WARNING: This operation will permanently overwrite the database at:\n" +
                        "       %s\n" +
                        "Please verify that this is the correct database to restore to and then re-run this command with the flag:\n" +
                        "       --%s", control.getInfo().getConnectionInfo().getJdbcURL(), FORCE));
            }

            return new Restorer() {
                public void restore() throws IOException {
                    monitor.update(new Message("Restoring to: " + control.getInfo().getConnectionInfo().getJdbcURL()));

                    useBatch = !properties.containsKey(NO_BATCH);

                    SQLBackup.this.restore(control, zip, monitor);
                }
            };
        } catch (final IOException ioe) {
            // An IOException here comes from reading the database configuration stored inside the
            // backup.
            throw new BackupException("Cannot find database configuration: " + ioe.getMessage(), ioe);
        }
    }

    public void restore(DBControl control, ZipFile zip, ProgressMonitor monitor) throws IOException {
        DBImporter importer = new DBImporter(monitor);
        importer.setBatch(useBatch);

        try {
            final ZipEntry entry = zip.getEntry(ZIP_ENTRY);

            // A backup without the entry is not an error: the import is skipped with a warning,
            // but Hibernate is still set up below from the control's configuration.
            if (entry != null) {
                NodeStreamReader reader = new StAXStreamReader(new BufferedReader(new InputStreamReader(zip.getInputStream(entry))));
                try {
                    importer.importData(reader, control);
                } finally {
                    IOHelper.close(reader);
                }
            }
            else {
                String message = "SQL database not found in backup, skipping.";
                Logs.APP_LOG.warn(message);
                monitor.update(new Message(message));
            }

            HibernateUtil.setUp(control.getConfig());
        }
        catch (CruDBException ce) {
            IOException ioe = new IOException("Error talking to database: " + ce.getMessage());
            ioe.initCause(ce);
            throw ioe;
        }
        catch (SQLException e) {
            IOException ioe = new IOException("Error writing to the database: " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    private DBControl getBackupControl() {
        return getDBControlFactory().getCurrentControl();
    }

    private DBControl getRestoreControl(ZipFile zip, Map<String, String> properties, ProgressMonitor monitor) throws IOException {
        RestoreConfig restoreConfig = new RestoreConfig(zip, properties, monitor);

        ConfigDocument configFromBackup = restoreConfig.getConfigFromBackup();
        return getDBControlFactory().makeControlFromDoc(configFromBackup);
    }

    private DBControlFactory getDBControlFactory() {
        // This item is shared by every context of the process, so the running context's factory
        // is looked up each time; one kept from a closed context has a stopped database.
        if (SpringContext.isSetup()) {
            return (DBControlFactory) SpringContext.getComponent("dbControlFactory");
        }
        // Outside a Spring context, one DBControlFactoryImpl is created on first use and reused by
        // later calls.
        if (dbControlFactory == null) {
            dbControlFactory = new DBControlFactoryImpl();
        }

        return dbControlFactory;
    }

}
