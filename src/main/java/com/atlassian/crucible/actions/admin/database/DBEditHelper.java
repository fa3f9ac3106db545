/*
 * Moves Crucible onto another database, or just re-points it at one, for the admin actions. It
 * pairs a source control (the one in use) with a target control, and progress goes into one
 * synchronized text log that a status poll can read while work runs. changeDB tests the target,
 * stops the source, makes the target current and starts it, then writes the target's settings into
 * the app config; if the start fails, it reverts to the source. migrateToDB wraps that with a
 * copy. ActiveObjects data is saved to a temp file, an export task streams the source's tables as
 * XML through a pipe to an import task that writes the target, and the saved data is restored
 * after the switch.
 */
package com.atlassian.crucible.actions.admin.database;

import com.atlassian.activeobjects.spi.Backup;
import com.atlassian.crucible.migration.NodeStreamReader;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.item.ActiveObjectsBackup;
import com.atlassian.crucible.migration.item.DBExporter;
import com.atlassian.crucible.migration.item.DBImporter;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.xml.StAXStreamReader;
import com.atlassian.crucible.migration.xml.StAXStreamWriter;
import com.evbevex.crucible.hibernate.AdminOperator;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBInfo;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class DBEditHelper implements AdminOperator {
    private final DBControlFactory dbControlFactory;
    /**
     * Source is the control being left, target the one being tested, switched to or filled. Both
     * are fixed for this helper's life.
     */
    private final DBControl sourceDB, targetDB;
    private final ActionSupport actionSupport;
    /**
     * Appended to by the calling thread and by the import and export tasks. It is read and written
     * only through the synchronized log and getStatusMessage, so a poll never sees a half-written
     * append.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Stays empty until migrateToDB gets past its same-URL check, so a refused migration reports
     * no operation.
     */
    private String operation = "";

    /**
     * 1 << 20 is 1,048,576, used as the char capacity of both the writer into the pipe and the
     * reader out of it.
     */
    private static final int BUFFER_SIZE = 1 << 20; // 1M

    /**
     * Runs the import and export tasks of a migration at the same time, so the pipe between them
     * has a reader while it is being written.
     */
    private final ExecutorService executorService;

    public DBEditHelper(DatabaseConfig dbConfig, DBControlFactory dbControlFactory, ActionSupport actionSupport, ExecutorService executorService) {
        // The source is whatever control the factory has as current right now; the target is a new
        // control built from the submitted settings.
        this(dbControlFactory, dbControlFactory.getCurrentControl(), dbControlFactory.makeControl(dbConfig), actionSupport, executorService);
    }

    public DBEditHelper(DBControlFactory dbControlFactory, DBControl sourceDB, DBControl targetDB, ActionSupport actionSupport, ExecutorService executorService) {
        this.dbControlFactory = dbControlFactory;
        // A null actionSupport, as from the migration action, gets a private ActionSupport. Errors
        // still have somewhere to go, but nobody outside reads them, which is why migrateToDB
        // copies them into the log.
        this.actionSupport = actionSupport == null ? new ActionSupport() : actionSupport;
        this.sourceDB = sourceDB;
        this.targetDB = targetDB;
        this.executorService = executorService;
    }

    public DBControl getSourceDBControl() {
        return sourceDB;
    }

    public DBControl getTargetDBControl() {
        return targetDB;
    }

    /**
     * Compares only the JDBC URLs; migrateToDB refuses the migration when they match.
     */
    public boolean targetSameURL() {
        return targetDB.getInfo().getConnectionInfo().getJdbcURL().equals(sourceDB.getInfo().getConnectionInfo().getJdbcURL());
    }

    /**
     * Compares the whole connection-info objects with their equals, so a changed password or pool
     * size counts as different even when the URL is the same.
     */
    public boolean targetSameConfig() {
        return targetDB.getInfo().getConnectionInfo().equals(sourceDB.getInfo().getConnectionInfo());
    }

    public String getOperation() {
        return operation;
    }

    public synchronized String getStatusMessage() {
        return log.toString();
    }

    public boolean testConnection() {
        // A target already in the NO_DB state is refused without opening a connection.
        if (targetDB.getInfo().state().equals(DBInfo.DBState.NO_DB)) {
            actionSupport.addActionError("Couldn't connect to the database");
            return false;
        }

        Connection c = null;
        try {
            c = targetDB.getConnection();
            // A connection that opens is not enough: the database type must also report UTF-8 on
            // this connection, or the check fails with a Unicode error.
            if (targetDB.getInfo().type().isUTF8(c)){
                return true;
            }
            else {
                actionSupport.addActionError("The database is not using Unicode. FishEye and Crucible require that the database uses a UTF8 encoding to support internalization.");
                return false;
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Couldn't connect to DB", e);
            actionSupport.addActionError("Couldn't connect to database: " + e.getMessage() + ". See logs for details.");
            return false;
        } finally {
            // The connection opened for the check is closed on every path, including the early
            // returns inside the try.
            JDBCHelper.closeQuietly(c);
        }
    }

    public boolean changeDB() {
        if (!testConnection())
            return false;

        log("Switching to new database at: " + targetDB.getInfo().getConnectionInfo().getJdbcURL() + "...");
        // Short-circuit order matters: if the source can't be stopped, the target is never
        // started. startNewDB does its own revert when the start fails, so only a log line is
        // added here.
        if (!stopDB(sourceDB) || !startNewDB(sourceDB, targetDB)) {
            log("Error: failed to switch to new database.");
            return false;
        }

        //save to config
        save(targetDB);

        return true;
    }

    /**
     * Writes the target's type and connection settings into the loaded config document and saves
     * it. With no document loaded, nothing is written and an error message is recorded instead.
     * Either way changeDB still returns true.
     */
    private void save(DBControl dbControl) {
        if (AppConfig.getsConfig().getConfigDocument()!= null) {
          //update config
          ConfigDocument.Config config = AppConfig.getsConfig().getConfigDocument().getConfig();
          DBInfo info = dbControl.getInfo();

          DatabaseType db;
          ConnectionType connection;
          // Reuses the existing database element and its connection, or creates both when the
          // config has none.
          if (config.isSetDatabase()){
            db = config.getDatabase();
            connection = db.getConnection();
          } else {
            db = config.addNewDatabase();
            connection = db.addNewConnection();
          }
          db.setType(info.type().getDbConfigType());
          connection.setDialect(info.getConnectionInfo().getDialect());
          connection.setDriver(info.getConnectionInfo().getJdbcDriverClass());
          connection.setJdbcurl(info.getConnectionInfo().getJdbcURL());
          connection.setPassword(info.getConnectionInfo().getPassword());
          connection.setUsername(info.getConnectionInfo().getUsername());
          connection.setMaxPoolSize(BigInteger.valueOf(info.getConnectionInfo().getMaxPoolSize()));
          connection.setMinPoolSize(BigInteger.valueOf(info.getConnectionInfo().getMinPoolSize()));
          connection.setDriverSource(DriverSource.Enum.forString(info.getConnectionInfo().getDriverSource()));

            String params = info.getConnectionInfo().getParams();
            // A null or empty params string removes any stored parameters rather than saving an
            // empty value.
            if (!StringUtil.nullOrEmpty(params)) {
                db.setParameters(params);
            } else if (db.isSetParameters()){
              db.unsetParameters();
            }

          try {
            AppConfig.getsConfig().saveConfig();
            log("Complete");

          } catch (IOException e) {
            dbControlFactory.addErrorMessage(e.getMessage());
            Logs.APP_LOG.error("Couldn't save config data", e);
          }

        } else {
          log("Configuration not saved - Complete");
          dbControlFactory.addErrorMessage("Configuration not saved. (no config found)");
        }
    }

    /**
     * The order is: test the target, back up ActiveObjects to a temp file, stop the source, stream
     * the export into the import, switch with changeDB, then restore ActiveObjects into the new
     * database. Migrating onto the same URL is refused.
     */
    public boolean migrateToDB() {
        if (targetSameURL()) {
            log("Error: Can't migrate to/from the same database.");
            return false;
        }
        operation = "Migrate Database";
        log("Started");
        // The target is refused before the source is stopped and the rows copied, as changeDB would
        // refuse it after.
        if (!testConnection()) {
            // Copies the action errors from testConnection into the log, since the log is what the
            // migration's progress page shows.
            for (Object error : actionSupport.getActionErrors()) log("Error: " + error);
            return false;
        }

        // The exporter writes into a pipe that the importer reads from
        PipedReader pipedReader = new PipedReader();
        ImportRunner importer = new ImportRunner(pipedReader);

        Connection conn = null;
        Future<Boolean> importFuture = null, exportFuture = null;
        boolean error = false;
        File aoBackupFile = null;
        boolean skipAO = false;
        Backup backup = null;
        try {
            // The ActiveObjects data is written to a temp file before the source is stopped. The
            // file is deleted on each way out of this method below.
            aoBackupFile = File.createTempFile("activeobjects", ".backup");
            backup = (Backup) SpringContext.getComponent("backup");
            OutputStream aoOut = new BufferedOutputStream(new FileOutputStream(aoBackupFile));
        try {
            backup.save(aoOut, new ActiveObjectsBackup.ProgressMonitorAdaptor(new ProgressMonitor() {
                public void update(Message resource) {
                    DBEditHelper.this.log(resource.getMessage());
                }
            }));
        } catch (Exception e) {
            Logs.APP_LOG.error("ActiveObjects backup failed. skipping", e);
            log("Skipping ActiveObjects due to exception" + e.getMessage());
            // A failed ActiveObjects backup does not stop the migration. It only marks that data
            // to be skipped, so nothing is restored later.
            skipAO = true;
        } finally {
            IOUtils.closeQuietly(aoOut);
        }

            sourceDB.stop();
            // The export reads through this one connection, taken after the source has been
            // stopped. The finally below returns it.
            conn = sourceDB.getConnection();

            // Output to a BufferedWriter that writes to the Reader given to the importer
            ExportRunner export = new ExportRunner(new BufferedWriter(new PipedWriter(pipedReader), BUFFER_SIZE), conn);
            // The importer is submitted before the exporter, so the pipe's read side has a task on
            // it when writing starts.
            importFuture = executorService.submit(importer);
            exportFuture = executorService.submit(export);

            // Wait for both sides before handling any failure, so both futures get cancelled
            if (!doGet(exportFuture)) error = true;
            if (!doGet(importFuture)) error = true;
            if (error) {
                // Cancels both tasks and restarts the source, so the app goes back to the old
                // database.
                handleMigrateException(exportFuture, importFuture, sourceDB);
                aoBackupFile.delete();
                return false;
            }

        } catch (Exception e) {
            log(e.getMessage());
            dbControlFactory.addErrorMessage(e.getMessage());
            Logs.APP_LOG.error("Database migration failed", e);
            // Reached for failures outside the two tasks, for example the temp file or the backup
            // bean. Either future may still be null here, and cancelFuture skips nulls.
            handleMigrateException(exportFuture, importFuture, sourceDB);
            if (aoBackupFile != null) aoBackupFile.delete();
            return false;
        } finally {
            // Runs on both the normal and the error returns above, so the export connection is
            // returned and the pipe closed before changeDB runs or the method exits.
            sourceDB.closeConnection(conn);
            closeReader(pipedReader);
        }

        // Switch to the new database only once the data has been copied
        boolean result = changeDB();
        // The restore runs only after a successful switch, into the database that is now current.
        // A restore failure is logged but does not change the returned result.
        if (result && !skipAO && aoBackupFile != null && backup != null) {
            InputStream aoIn = null;
            try {

                aoIn = new BufferedInputStream(new FileInputStream(aoBackupFile));
                backup.restore(aoIn, new ActiveObjectsBackup.ProgressMonitorAdaptor(new ProgressMonitor() {
                    public void update(Message resource) {
                        DBEditHelper.this.log(resource.getMessage());
                    }
                }));
            } catch (Exception e) {
                Logs.APP_LOG.error("Database migration failed", e);
                log("Failed to restore ActiveObjects backup :" + e.getMessage());
            } finally {
                IOUtils.closeQuietly(aoIn);
            }
        }
        if (aoBackupFile != null) aoBackupFile.delete();
        return result;

    }

    /**
     * Restarting the source is the only way back here. If that restart throws, the process exits
     * with status 1 rather than keep running with no database started.
     */
    private void handleMigrateException(Future exportFuture, Future importFuture, final DBControl control) {
        cancelFuture(exportFuture, importFuture);
        // Restart the original database; if that fails, shut down
        try {
            control.start();
        } catch (CruDBException e) {
            String message = String.format("Unable to restart original database (%s) after error; shutting down: %s: %s",
                    control.getInfo().getConnectionInfo().getJdbcURL(), e.getClass().getName(), e.getMessage());
            Logs.APP_LOG.fatal(message, e);
            System.exit(1);
        }
    }

    /**
     * Cancels with interrupt set, so a task blocked on the pipe or on JDBC can be woken.
     */
    private void cancelFuture(Future... future) {
        for (Future f : future) {
            if (f != null) f.cancel(true);
        }
    }

    /**
     * Waits for the task to end and turns any failure into false. An ExecutionException is
     * unwrapped to the task's own exception for the messages; an interruption or cancellation is
     * reported as itself.
     */
    private boolean doGet(Future future) {
        try {
            future.get();
            return true;
        } catch (Exception e) {
            Throwable cause = e;
            if (e instanceof ExecutionException) cause = e.getCause();
            log(cause.getMessage());
            dbControlFactory.addErrorMessage(cause.getMessage());
            String message = String.format("Database migration failed: %s: %s", cause.getClass().getName(), cause.getMessage());
            Logs.APP_LOG.error(message, cause);
            log(message);
            return false;
        }
    }

    private void closeReader(Reader r) {
        try {
            r.close();
        } catch (IOException e) {
            String message = String.format("Problem closing db import reader: %s: %s", e.getClass().getName(), e.getMessage());
            Logs.APP_LOG.error(message, e);
            log(message);
        }
    }

    /**
     * Used by changeDB to stop the source. A CruDBException becomes an action error, a log line
     * and false; other exceptions are not caught here.
     */
    public boolean stopDB(DBControl dbControl) {
        try {
            dbControl.stop();
            return true;
        } catch (CruDBException e) {
            String message = String.format("Failed to stop database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(),
                    e.getClass().getName(), e.getMessage());
            actionSupport.addActionError(message);
            Logs.APP_LOG.error(message, e);
            log(message);
            return false;
        }
    }

    public boolean startNewDB(DBControl currentControl, DBControl newControl) {
        // The factory is pointed at the new control before it starts. If the start fails with
        // either exception caught below, handleStartError sets the old control back and restarts
        // it.
        dbControlFactory.setCurrentControl(newControl);
        try {
            newControl.start();
            return true;
        } catch (CruDBException e) {
            handleStartError(currentControl, e);
            return false;
        } catch (IllegalStateException e) {
            handleStartError(currentControl, e);
            return false;
        }
    }

    /**
     * Makes the given control current again and starts it. A failed restart is reported but not
     * thrown, so the app can end up with no started database.
     */
    public void revertDB(DBControl dbControl) {
        dbControlFactory.setCurrentControl(dbControl);
        try {
            dbControl.start();
        } catch (CruDBException e) {
            String message = String.format("Problem re-starting current database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(),
                    e.getClass().getName(), e.getMessage());
            Logs.APP_LOG.error(message, e);
            actionSupport.addActionError(message);
            log(message);
        }
    }

    /**
     * The message names the control being reverted to, not the one that failed to start.
     */
    private void handleStartError(DBControl dbControl, Exception e) {
        String message = String.format("Problem starting database (%s): %s: %s", dbControl.getInfo().getConnectionInfo().getJdbcURL(),
                  e.getClass().getName(), e.getMessage());
        Logs.APP_LOG.error(message, e);
        log(message);
        actionSupport.addActionError(e.getMessage());
        revertDB(dbControl);
    }

    private synchronized void log(String message) {
        log.append(message + "\n");
    }

    /*
    Imports the piped data into the target database, logging progress to the status message
     */
    private class ImportRunner implements Callable<Boolean> {
        /**
         * Read on an executor thread. The finally closes it, and migrateToDB closes the same pipe
         * reader again afterwards.
         */
        final Reader reader;

        private ImportRunner(Reader reader) {
            this.reader = reader;
        }

        /**
         * Parses the XML arriving through the pipe and imports it into the target. Every progress
         * message is logged, and any exception comes out through the future for doGet to report.
         */
        public Boolean call() throws Exception {
            NodeStreamReader nsreader = null;
            try {
                nsreader = new StAXStreamReader(new BufferedReader(reader, BUFFER_SIZE));
                DBImporter importer = new DBImporter(new ProgressMonitor() {
                    public void update(Message resource) {
                        log(resource.getMessage());
                    }
                });
                importer.importData(nsreader, targetDB);
                return true;
            } finally {
                IOHelper.close(nsreader, reader);
            }
        }
    }

    /**
     * Writes the source's data as XML into the pipe, using the connection that migrateToDB opened
     * and later closes.
     */
    private class ExportRunner implements Callable<Boolean> {
        final Writer writer;
        private Connection conn;

        private ExportRunner(Writer writer, Connection conn) {
            this.writer = writer;
            this.conn = conn;
        }

        public Boolean call() throws Exception {
            NodeStreamWriter nswriter = null;
            try {
                nswriter = new StAXStreamWriter(writer, "http://www.atlassian.com/fisheye/backup-1");
                // The pattern is case-insensitive and needs a cru_ prefix not followed by version.
                // So CRU_REVIEW and cru_comment fit it, but cru_version and cru_versions do not.
                DBExporter exporter = new DBExporter(Pattern.compile("cru_(?!version).*", Pattern.CASE_INSENSITIVE),
                        new ProgressMonitor() {
                            public void update(Message resource) {
                                // Only warnings are logged from the export; the import side
                                // already logs all of its progress.
                                if (resource.isWarning()) log(resource.getMessage());
                            }
                        });
                exporter.exportData(sourceDB.getInfo().type(), conn, nswriter);
                return true;
            } finally {
                IOHelper.close(nswriter);
            }
        }
    }


}
