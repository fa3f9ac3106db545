/*
 * Manages the lifecycle of the application's relational database through a state machine held in
 * currentState: NO_DB when no connection could be made, then NO_TABLES, NO_CONSTRAINTS, STOPPED,
 * STARTED and READ_ONLY. The constructor connects once and reads the stored schema version to pick
 * the starting state. start() then creates the schema from versioned SQL script files or upgrades
 * it, and hands the database to HibernateUtil. Scripts are read from sqlDir and run over plain
 * JDBC connections by a small line-based interpreter in executeScript. After each schema change,
 * updateVersion re-reads the stored version so later steps pick the right script number.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.hibernate.DBInfo.DBState;
import com.evbevex.crucible.hibernate.upgrade.UpgradeTask;
import com.evbevex.crucible.hibernate.upgrade.UpgradeTaskManager;
import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Default implementation of DBControl.
 */
public class DefaultDBControl implements DBControl {
    /**
     * Read by every state check; each public operation tests it first and throws
     * IllegalStateException when called in the wrong state.
     */
    protected volatile DBState currentState;
    protected volatile DBType currentDBType;
    /**
     * Schema version read from the version table; null means no version table was found, which
     * maps to NO_TABLES.
     */
    protected volatile Integer version = null;
    protected final DatabaseConfig dbConfig;
    /**
     * Root directory under which makeDBScriptFile resolves the per-database script files.
     */
    protected File sqlDir;
    /**
     * Text of the last connection or version-check failure; getConnection and start include it in
     * their NO_DB error messages.
     */
    protected String message = "";
    /**
     * Set on each successful start to a Throwable whose stack trace records where start was called
     * from; passed on through getInfo.
     */
    protected Throwable startersStacktrace;
    /**
     * Optional listener; stop and start null-check it before reporting the new running state.
     */
    protected DBControlFactory dbControlFactory;

    /**
     * Rewrites the configured JDBC URL before connecting. NO_CHANGE serves normal connections, and
     * STRIP_SOCKET_TIMEOUT serves maintenance connections used for scripts and upgrades.
     */
    public enum JdbcUrlMangler {
        NO_CHANGE(new Function<String, String>() {
            public String apply(final String input) {
                return input;
            }
        }),
        /**
         * Removes a socketTimeout parameter so long-running script statements are not cut off by a
         * socket timeout configured in the URL.
         */
        STRIP_SOCKET_TIMEOUT(new Function<String, String>() {
            public String apply(final String jdbcUrl) {
                Preconditions.checkNotNull(jdbcUrl);

                String ret = jdbcUrl.replaceAll("socketTimeout\\s*=\\s*[0-9]*[1-9][0-9]*\\s*&?", "");

                // detritus
                if (ret.endsWith("&") || (ret.endsWith("?") && ret.indexOf('?') == ret.length() - 1)) {
                    ret = ret.substring(0, ret.length() - 1);
                }

                // Logs the rewrite only when the URL actually changed.
                if (!ret.equals(jdbcUrl)) {
                    Logs.APP_LOG.warn("Stripped socketTimeout parameter from JDBC URL to perform upgrade. Old URL: " + jdbcUrl + ", new: " + ret);
                }

                return ret;
            }
        });

        private final Function<String, String> mangler;

        JdbcUrlMangler(final Function<String, String> mangler) {
            this.mangler = mangler;
        }

        public String apply(final String jdbcUrl) {
            return mangler.apply(jdbcUrl);
        }
    }
    
    /**
     * Names of the script kinds, used as file name prefixes. Every kind except upgrade lives under
     * the "schema" folder.
     */
    private enum DBScriptType {
        drop,
        tables,
        constraints,
        data,
        upgrade("upgrade");

        private final String parent;

        DBScriptType() {
            this("schema");
        }

        DBScriptType(final String parent) {
            this.parent = parent;
        }

        /**
         * Builds the folder and file prefix. For example, tables gives "/schema/tables_" and
         * upgrade gives "/upgrade/upgrade_".
         */
        public String getParentDirAndFilePrefix() {
            return '/' + parent + '/' + name() + '_';
        }
    }
    

    /**
     * Picks the implementation from the configured type: the ORACLE type gets OracleDBControl and
     * every other type gets this class.
     */
    public static DefaultDBControl newInstance(DatabaseConfig dbConfig, File sqlDir) {
        if (dbConfig.getType() == DBType.ORACLE) {
            return new OracleDBControl(dbConfig, sqlDir);
        } else {
            return new DefaultDBControl(dbConfig, sqlDir);
        }
    }

    /**
     * Probes the database right away, so the new object's state reflects what it found. On failure
     * the constructor returns normally in state NO_DB rather than throwing.
     */
    protected DefaultDBControl(DatabaseConfig dbConfig, File sqlDir) {
        this.dbConfig = dbConfig;
        this.sqlDir = sqlDir;
        currentDBType = dbConfig.getType();

        Connection conn = null;
        try {
            // Uses the unmodified URL; checkVersion returns null when no version table exists.
            conn = connect();
            version = checkVersion(conn);
        } catch (Exception e) {
            // Any failure, including a missing driver class, leaves the object usable only for
            // reporting: getConnection and start refuse to run in NO_DB.
            currentState = DBState.NO_DB;
            message = String.format("Unable to connect to %s database %s: %s: %s", currentDBType.getDisplayName(), dbConfig.getJdbcURL(), e.getClass().getName(), e.getMessage());
            if (e instanceof ClassNotFoundException) {
                // A missing driver class with the MYSQL type and a bundled driver source takes a
                // separate path. That path rewrites the configuration and ends the process, so the
                // lines after it do not run.
                if (currentDBType.equals(DBType.MYSQL) && dbConfig.getDriverSource().equals(DriverSource.BUNDLED.toString())) {
                    updateMySQLConfigAndShutdown();
                } else {
                    message += ": is the database driver jar file properly installed in the FISHEYE_INST/lib directory?";
                }
            }
            Logs.APP_LOG.error(message);
            Logs.APP_LOG.debug("Exception connecting to DB", e);
            // The finally block still closes any connection opened before the failure.
            return;
        } finally {
            closeConnection(conn);
        }

        // A reachable database without a version table counts as empty; one with a version counts
        // as an existing schema that is not yet started.
        if (version == null) {
            currentState = DBState.NO_TABLES;
        } else {
            currentState = DBState.STOPPED;
        }
    }

    /**
     * Sets the 'driverSource' in the configuration to USER and exits fisheye.
     */
    private void updateMySQLConfigAndShutdown() {
        try {
            RootConfig rootConfig = AppConfig.getsConfig();
            File configFile = rootConfig.getConfigFile();
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("************************************************************************************************************************");
            Logs.APP_LOG.info("     Due to license restrictions the MySQL JDBC driver can not be bundled with FishEye/Crucible.");
            Logs.APP_LOG.info("     Please download the driver from   http://dev.mysql.com/downloads/connector/j/ ");
            Logs.APP_LOG.info("     and install it to the FISHEYE_INST/lib directory: " +
                    AppConfig.getInstanceDir() + File.separatorChar + "lib.");
            Logs.APP_LOG.info("     See this page for more information: https://docs.example/display/FISHEYE/Migrating+to+MySQL+Enterprise+Server");
            Logs.APP_LOG.info("");
            // The driver source is saved only when the config file is known and is a regular file;
            // otherwise only the instructions are logged.
            if (configFile != null) {
                if (configFile.isFile()) {
                    rootConfig.getConfig().getDatabase().getConnection().setDriverSource(DriverSource.USER);
                    rootConfig.saveConfig();
                    Logs.APP_LOG.info("     The database settings in config.xml have been upgraded. Please restart FishEye/Crucible.");
                }
            }
        } catch (Exception e) {
            Logs.APP_LOG.info("     Error while updating your configuration. Your database settings were not changed.");
            Logs.APP_LOG.info("     Please edit your config.xml file directly (make a backup before editing):");
            Logs.APP_LOG.info("     set driverSource=\"user\" for the <connection> element.");
            Logs.APP_LOG.error("     Error was:", e);
        } finally {
            Logs.APP_LOG.info("************************************************************************************************************************");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("");
            // Sits in finally, so the process exits with status 1 whether or not the config update
            // succeeded.
            System.exit(1);
        }
    }

    public void setDbControlFactory(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    public String getErrorMessage() {
        return message;
    }

    /**
     * Opens a fresh connection for a single callback and always closes it afterwards, so op must
     * not keep the connection beyond its own call.
     */
    public <T> T withConnection(JdbcOp<T> op) throws SQLException {
        Connection conn = null;
        try {
            conn = connect();
            // A missing driver class is wrapped in an SQLException with the original as its cause,
            // so callers only handle SQLException.
            return op.withConnection(conn);
        } catch (ClassNotFoundException e) {
            Logs.APP_LOG.error("Error getting connection", e);
            SQLException sqlE = new SQLException("Error getting connection");
            sqlE.initCause(e);
            throw sqlE;
        } finally {
            closeConnection(conn);
        }
    }

    public DBInfo getInfo() {
        // Returns a new snapshot of the current fields on each call, so it does not track later
        // state changes.
        return new DefaultDBInfo(dbConfig, currentState, currentDBType, version, startersStacktrace);
    }

    public DatabaseConfig getConfig() {
        return dbConfig;
    }

    public boolean isEmpty() {
        return DBState.NO_TABLES.equals(currentState);
    }

    public boolean isRunning() {
        return DBState.STARTED.equals(currentState);
    }

    public boolean isStopped() {
        return DBState.STOPPED.equals(currentState);
    }

    /**
     * Stops only a STARTED database and logs a stop failure instead of throwing it.
     */
    private void shutdownDb() {
        if (isRunning()) {
            try {
                stop();
            } catch (CruDBException e) {
                Logs.APP_LOG.error("Problem stopping DB", e);
            }
        }
    }

    public void readOnly(boolean readOnly) throws IllegalStateException {
        if (readOnly) {
            makeReadOnly();
        } else {
            makeWritable();
        }
    }

    /**
     * Allowed only from STARTED. The state changes before HibernateUtil is switched over.
     */
    private void makeReadOnly() throws IllegalStateException {
        if (isRunning()) {
            currentState = DBState.READ_ONLY;
            HibernateUtil.makeReadOnly();
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.STARTED.name(), currentState.name()));
        }
    }

    /**
     * The reverse of makeReadOnly, allowed only from READ_ONLY.
     */
    private void makeWritable() throws IllegalStateException {
        if (DBState.READ_ONLY.equals(currentState)) {
            currentState = DBState.STARTED;
            HibernateUtil.makeWritable();
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.READ_ONLY.name(), currentState.name()));
        }
    }

    /**
     * Calling this in any other state skips the Hibernate teardown but still runs the HSQL
     * shutdown, so stop can be called more than once.
     */
    public void stop() throws CruDBException {
        Logs.setConsoleLevel(Level.INFO);
        Logs.APP_LOG.info("Shutdown in progress...");

        // READ_ONLY counts as running here, so a read-only database is also torn down and reported
        // as stopped.
        if (isRunning() || DBState.READ_ONLY.equals(currentState)) {
            if (dbControlFactory != null) {
                dbControlFactory.changeState(false);
            }
            currentState = DBState.STOPPED;
            HibernateUtil.closeSession();
            HibernateUtil.destroy();
        }

        // Runs whether or not the database was running.
        shutdownIfHsql();
    }

    public void start() throws CruDBException, IllegalStateException {
        start(DbVersion.getDatabaseVersion());
    }

    /**
     * Brings the database to the requested schema version and starts it. An empty database runs
     * the create sequence, which ends in STOPPED, so the same call then falls into the start
     * branch below.
     */
    public void start(int version) throws CruDBException, IllegalStateException {
        Logs.APP_LOG.info("Starting database...");

        // Tables, then constraints, then initial data; each step checks the state the previous one
        // left behind.
        if (isEmpty()) {
            createTables(version);
            addConstraints(version);
            addInitData(version);
        }

        if (isStopped()) {
            // A stored version lower than the requested one is upgraded one script at a time; a
            // higher one is refused, because downgrades are not supported.
            if (this.version < version) {
                upgrade(version);
            } else if (this.version > version) {
                throw new IllegalStateException(makeVersionErrorMessage("starting", version));
            }
            // Hibernate is set up only after the schema matches; the state becomes STARTED only if
            // setUp returns without throwing.
            HibernateUtil.setUp(dbConfig);
            currentState = DBState.STARTED;
            Logs.APP_LOG.info("Database started.");

            // The Throwable is created but not thrown; it only captures the caller's stack and the
            // start time for diagnostics.
            startersStacktrace = new Throwable("started at " + new Date());
            if (dbControlFactory != null) {
                dbControlFactory.changeState(true);
            }
        } else if (DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(String.format("Database not available (%s). Current state: %s", message, currentState.name()));
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.STOPPED.name(), currentState.name()));
        }
    }

    /**
     * The message reports the stored version field as the current one and expectedVersion as the
     * highest one allowed.
     */
    private String makeVersionErrorMessage(String operation, int expectedVersion) {
        return String.format("Problem %s the database : The current database schema version is %s, " +
                "but it should be %s or below. Downgrading of the database is not supported. " +
                "Please visit %s for information on restoring from a backup",
                operation,
                version,
                expectedVersion,
                HelpUtil.getFishEyeHelpPath("fisheye.backup.restore.config"));
    }

    /**
     * Allowed only from STOPPED. It refuses when the stored schema is newer than the code's
     * version, because the drop script for that version is not expected to be present.
     */
    public void dropTables() throws CruDBException, IllegalStateException {
        if (isStopped()) {
            if (isDowngrading()) {
                throw new IllegalStateException(makeVersionErrorMessage("stopping", DbVersion.getDatabaseVersion()));
            }

            // The state is set to NO_TABLES before the drop script runs, so a failing script still
            // leaves the object in NO_TABLES.
            currentState = DBState.NO_TABLES;
            BufferedReader in = null;
            File dropFile = null;
            // The drop script is chosen by the stored version; with no known version, nothing is
            // executed.
            if (version != null) {
                try {
                    dropFile = makeDBScriptFile(DBScriptType.drop, version);
                    in = new BufferedReader(new FileReader(dropFile));
                    executeScript(in);
                } catch (IOException e) {
                    throw new CruDBException("Problem opening drop script", e);
                } catch (CruDBException e) {
                    throw new CruDBException(String.format("Problem running drop script (you may have to manually drop the DB) %s", dropFile.getPath()), e);
                } finally {
                    IOHelper.close(in);
                }
                shutdownIfHsql();
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.STOPPED.name(), currentState.name()));
        }
    }

    private boolean isDowngrading() {
        return version > DbVersion.getDatabaseVersion();
    }

    /**
     * Runs the tables script for the given version. updateVersion then reads back the version row
     * the script is expected to create; if that read fails, the state becomes NO_DB.
     */
    public void createTables(int version) throws CruDBException, IllegalStateException {
        if (isEmpty()) {
            BufferedReader in = null;
            File file = null;
            try {
                file = makeDBScriptFile(DBScriptType.tables, version);
                in = new BufferedReader(new FileReader(file));
                executeScript(in);
                // Refreshes the version field so the later steps and the upgrade check in start
                // use the newly created version.
                updateVersion();
                currentState = DBState.NO_CONSTRAINTS;
            } catch (IOException e) {
                throw new CruDBException("Problem opening create tables script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with create tables script %s", file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.NO_TABLES.name(), currentState.name()));
        }
    }

    /**
     * Runs the constraints script, then shuts HSQL down and moves to STOPPED, which is the state
     * addInitData and start expect.
     */
    public void addConstraints(int version) throws CruDBException, IllegalStateException {
        if (DBState.NO_CONSTRAINTS.equals(currentState)) {
            BufferedReader in = null;
            File file = null;
            try {
                file = makeDBScriptFile(DBScriptType.constraints, version);
                in = new BufferedReader(new FileReader(file));
                executeScript(in);
                shutdownIfHsql();
                currentState = DBState.STOPPED;
            } catch (IOException e) {
                throw new CruDBException("Problem opening constraints script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with constraints script %s", file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.NO_CONSTRAINTS.name(), currentState.name()));
        }
    }

    /**
     * Resolves to sqlDir/<ddl dir>/<folder>/<kind>_<version>.sql. For example, kind tables at
     * version 7 gives ".../schema/tables_7.sql".
     */
    private File makeDBScriptFile(DBScriptType type, int version) {
        return new File(sqlDir, currentDBType.getDdlDirectory() + type.getParentDirAndFilePrefix() + version + ".sql");
    }

    /**
     * Requires STOPPED, so it must follow addConstraints.
     */
    public void addInitData(int version) throws CruDBException, IllegalStateException {
        if (isStopped()) {
            BufferedReader in = null;
            File file = null;
            try {
                file = makeDBScriptFile(DBScriptType.data, version);
                // The data script is optional; a missing file is only logged as a warning, and the
                // step succeeds.
                if (file.exists()) {
                    in = new BufferedReader(new FileReader(file));
                    executeScript(in);
                } else {
                    Logs.APP_LOG.warn("No data file for db version " + version + " - " + file.getAbsolutePath());
                }
            } catch (IOException e) {
                throw new CruDBException("Problem opening data script", e);
            } catch (CruDBException e) {
                throw new CruDBException("Problem with data script " + file.getPath(), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.NO_TABLES.name(), currentState.name()));
        }
    }

    /**
     * Applies upgrade scripts one version at a time until the stored version reaches reqVersion.
     * Any failure is rethrown as CruDBException naming the last script tried.
     */
    public void upgrade(int reqVersion) throws CruDBException, IllegalStateException {
        if (isStopped()) {
            File file = null;
            try {
                // The script number is the current version, and doUpgrade re-reads the version
                // afterwards, so each script must raise the stored version. For example, going
                // from 5 to 7 runs upgrade_5.sql and then upgrade_6.sql.
                while (version < reqVersion) {
                    file = makeDBScriptFile(DBScriptType.upgrade, version);
                    Logs.APP_LOG.info(String.format("Upgrading DB from version %d using %s", version, file));
                    BufferedReader in = null;
                    try {
                        in = new BufferedReader(new FileReader(file));
                        doUpgrade(in);
                    } finally {
                        IOHelper.close(in);
                    }
                }
                shutdownIfHsql();
            } catch (Exception e) {
                if (file != null) {
                    throw new CruDBException(String.format("Problem upgrading with script %s: %s", file.getPath(), e.getMessage()), e);
                } else {
                    throw new CruDBException("Problem upgrading database", e);
                }
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s", DBState.STOPPED.name(), currentState.name()));
        }
    }

    /**
     * The socketTimeout parameter is stripped, so scripts and upgrade hooks run without the URL's
     * socket timeout.
     */
    protected Connection getMaintenanceConnection() throws CruDBException {
        return getConnection(JdbcUrlMangler.STRIP_SOCKET_TIMEOUT);
    }

    /**
     * Looks up the upgrade task for the current version and runs its before hook, the script and
     * its after hook, then re-reads the version. The hooks share one maintenance connection, while
     * executeScript opens a second one for the script itself.
     */
    private void doUpgrade(BufferedReader in) throws CruDBException, SQLException {
        UpgradeTask task = UpgradeTaskManager.findUpgradeTasks(version);
        Connection conn = getMaintenanceConnection();
        try {
            task.beforeUpgradeScript(conn, getType());
            executeScript(in);
            // The reader is closed as soon as the script has run, before the after hook.
            IOHelper.close(in); // explicitly close it so subsequent aren't left open
            task.afterUpgradeScript(conn, getType());
            // Runs only after both hooks succeed, so a failed upgrade leaves the version field
            // unchanged.
            updateVersion();
        } catch (CruDBException e) {
            // Only a CruDBException from the script, the after hook or the version refresh
            // triggers the failure hook. An SQLException from a hook propagates without calling
            // it.
            task.upgradeFailed(conn, getType());
            throw e;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Runs a single command through the full script interpreter, so the same terminator, directive
     * and variable rules apply.
     */
    public void executeCommand(String line) throws CruDBException {
        executeScript(new BufferedReader(new StringReader(line)));
    }

    /**
     * Opens its own maintenance connection for each script and closes it afterwards, which rolls
     * back anything left uncommitted.
     */
    public void executeScript(BufferedReader in) throws CruDBException {
        Connection conn = getMaintenanceConnection();
        try {
            executeScript(in, conn);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Runs the whole script as one transaction: either it commits at the end, or any error rolls
     * everything back. Lines form statements ending in ";". Lines starting with "#" are comments.
     * "!proc" and "!endproc" bracket a stored procedure, and "$name = query;" defines a variable.
     */
    public void executeScript(BufferedReader in, Connection conn) throws CruDBException {
        Map<String, Object> vars = new HashMap<String, Object>();

        int lineNo = 0;     // line number for error messages
        String sqlCommand = "";
        try {
            // The caller's auto-commit setting is saved here and restored in the finally block, so
            // a caller-supplied connection is returned in its original mode.
            boolean autoCommitSave = conn.getAutoCommit();
            conn.setAutoCommit(false);
            Statement stmt = conn.createStatement();
            List<String> procLines = null;
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // "!stop" ends the script early, and whatever was read before it is still
                    // executed and committed.
                    if (line.equals("!stop")) {
                        break;
                    }
                    // Counts every line read, including blanks and comments, so error messages
                    // match the line numbers in the script file.
                    lineNo++;
                    if (blankOrComment(line)) {
                        // ignore blank lines and comments in the scripts
                        continue;
                    }

                    // Starts collecting a stored procedure body, whose lines may contain ";"
                    // without ending a statement.
                    if (line.equals("!proc")) {
                        procLines = new LinkedList<String>();   // start of stored procedure
                        continue;
                    }

                    // Body lines are collected verbatim. At "!endproc" they are joined with
                    // newlines and executed as one statement, without variable substitution or
                    // processCommand.
                    if (procLines != null) {
                        if (!line.equals("!endproc")) {
                            procLines.add(line);                // still inside stored procedure
                            continue;
                        }

                        // create stored procedure
                        stmt.executeUpdate(StringUtils.join(procLines, "\n"));
                        procLines = null;
                        continue;
                    }

                    // allow string constants that span multiple lines to contain single ";" terminator
                    // allow "\n" to be embedded in string literal, this will be replaced with a literal new line.
                    sqlCommand += line.replaceAll("\\\\n", "\n");
                    // A statement ends only when a line ends with ";". For example, "INSERT INTO
                    // t" followed by "VALUES (1);" becomes "INSERT INTO t VALUES (1);".
                    if (sqlCommand.endsWith(";")) {
                        // A statement starting with "$" only defines a variable and is never sent
                        // as an update.
                        if (sqlCommand.trim().startsWith("$")) {
                            handleVariable(vars, sqlCommand, stmt);
                            sqlCommand = "";
                            continue;
                        }
                        // Replaces each defined $name with its value, or with "null" for a null
                        // value. For example, with uid bound to 42, "INSERT INTO x VALUES ($uid);"
                        // becomes "INSERT INTO x VALUES (42);".
                        for (Map.Entry<String, Object> entry : vars.entrySet()) {
                            sqlCommand = sqlCommand.replaceAll("\\$" + entry.getKey(), entry.getValue() == null ? "null" : entry.getValue().toString());
                        }
                        Logs.APP_LOG.debug("Update executing: " + sqlCommand);
                        // Each statement goes through processCommand, the hook that may rewrite
                        // commands before they are sent to JDBC.
                        stmt.executeUpdate(processCommand(sqlCommand));
                        sqlCommand = "";
                    } else {
                        // no terminator - separate from the next line with a space.
                        sqlCommand += " ";
                    }
                }
                // Text left over when input ends, or at "!stop", without a terminator is still
                // executed, with ";" appended.
                final String trimmedSqlCommand = sqlCommand.trim();
                if (trimmedSqlCommand.length() > 0) {
                    // execute any remaining sql, adding the semicolon terminator if missing
                    final String sqlToExecute;
                    if (!trimmedSqlCommand.endsWith(";"))
                        sqlToExecute = trimmedSqlCommand + ';';
                    else
                        sqlToExecute = trimmedSqlCommand;
                    stmt.executeUpdate(processCommand(sqlToExecute));
                }
                // The single commit covers every statement in the script.
                conn.commit();
            } finally {
                stmt.close();
                // After a successful commit this undoes nothing. On an exception it discards every
                // statement executed so far.
                conn.rollback();
                conn.setAutoCommit(autoCommitSave);
            }
        } catch (IOException e) {
            // Both error kinds report the line count reached and the partly built statement, to
            // help find the failing line.
            throw new CruDBException(String.format("SQL script error on line %d: \"%s\" \n(%s), please contact http://support.example/", lineNo, sqlCommand, e.getMessage()), e);
        } catch (SQLException e) {
            throw new CruDBException(String.format("SQL script error on line %d: \"%s\" \n(%s), please contact http://support.example/", lineNo, sqlCommand, e.getMessage()), e);
        }
    }

    /**
     * Process a sql command statement and return an appropriate command string to supply to JDBC.
     * @param sqlCommand the command read from the script
     * @return Command to send.
     */
    protected String processCommand(String sqlCommand) {
        // Every script statement and the version queries pass through this hook. Here it returns
        // the command unchanged.
        return sqlCommand;
    }

    /**
     * For "$uid = SELECT max(id) FROM t;" the name is "uid". The text after the first "=" is run
     * as a query, and the first column of its first row is stored.
     */
    private void handleVariable(Map<String, Object> vars, String sqlCommand, Statement stmt) throws SQLException {
        // Splits at the first "=". The name is the text before it without its "$", trimmed.
        String[] parts = sqlCommand.split("=", 2);
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(parts[1].trim());
            // If the query returns no rows, nothing is stored, so later "$uid" references stay
            // unreplaced.
            if (rs.next()) {
                vars.put(parts[0].substring(1).trim(), rs.getObject(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * "#" marks a comment only in the first column; an indented "#" line is treated as SQL.
     */
    private static boolean blankOrComment(String str) {
        return str.trim().equals("") || str.startsWith("#");
    }

    public Connection getConnection() throws CruDBException, IllegalStateException {
        return getConnection(JdbcUrlMangler.NO_CHANGE);
    }

    /**
     * Refused in NO_DB with IllegalStateException; any driver or SQL failure is wrapped in
     * CruDBException.
     */
    private Connection getConnection(JdbcUrlMangler jdbcUrlMangler) throws CruDBException, IllegalStateException {
        if (DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(String.format("Database not available (%s). Current state: %s", message, currentState.name()));
        }

        try {
            return connect(jdbcUrlMangler);
        } catch (Exception e) {
            throw new CruDBException(e);
        }
    }

    private Connection connect() throws ClassNotFoundException, SQLException {
        return connect(JdbcUrlMangler.NO_CHANGE);
    }

    /**
     * Loads the configured driver class before asking DriverManager for a connection, and applies
     * the mangler to the configured URL.
     */
    private Connection connect(JdbcUrlMangler jdbcUrlMangler) throws ClassNotFoundException, SQLException {
        Class.forName(dbConfig.getJdbcDriverClass());
        return DriverManager.getConnection(jdbcUrlMangler.apply(dbConfig.getJdbcURL()), dbConfig.getUsername(), dbConfig.getPassword());
    }

    /**
     * Safe to call with null or an already closed connection. Uncommitted work is rolled back
     * before closing, and close errors are logged, not thrown.
     */
    public void closeConnection(Connection conn) {
        try {
            if ((conn != null) && !conn.isClosed()) {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();
            }
        } catch (SQLException e) {
            Logs.APP_LOG.error("Error closing DB connection", e);
        }
    }

    /**
     * Finds the version by scanning table metadata for one of two version table names, matched
     * case-insensitively. Returns null when neither exists.
     */
    private Integer checkVersion(Connection conn) throws CruDBException, SQLException {
        String[] tableTypes = {"TABLE"};
        ResultSet tables = conn.getMetaData().getTables(null, null, "%", tableTypes);

        Statement statement = conn.createStatement();
        try {
            // The table list is rewound to its start only when the statement's result set type is
            // not forward-only.
            if (statement.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY) {
                tables.beforeFirst();
            }

            while (tables.next()) {
                String table = tables.getString("TABLE_NAME");

                // The first matching table in metadata order decides which query is used.
                if ("CRUVERSION".equalsIgnoreCase(table)) {
                    // pre-3.1 version table.
                    return pre31version(statement);
                } else if ("CRU_VERSION".equalsIgnoreCase(table)) {
                    // post-3.1 version table.
                    return post31version(statement);
                }                
            }
            // Neither version table was found, so the caller treats the database as empty.
            return null;
        } finally {
            statement.close();
            tables.close();
        }
    }

    /**
     * A version table whose row is missing or holds null is an error, not an empty database.
     */
    private Integer pre31version(final Statement statement) throws CruDBException, SQLException {
        final Number cruVersion = (Number) querySingleValue(statement, "SELECT version FROM cruversion WHERE version_id = 1", "version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion.intValue();
    }

    private Integer post31version(final Statement statement) throws CruDBException, SQLException {
        final Number cruVersion = (Number) querySingleValue(statement, "SELECT cru_version FROM cru_version WHERE cru_version_id = 1", "cru_version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion.intValue();
    }

    /**
     * Returns null when the query yields no rows; otherwise returns the named column of the first
     * row.
     */
    private Object querySingleValue(final Statement statement, final String query,  final String colName) throws SQLException {
        final ResultSet rs = statement.executeQuery(processCommand(query));
        try {
            if (!rs.next()) {
                return null;
            }
            return rs.getObject(colName);
        } finally {
            rs.close();
        }
    }

    /**
     * Re-reads the stored version after a script has changed it. On failure the state becomes
     * NO_DB, so further operations are refused until a new instance is created.
     */
    private void updateVersion() throws CruDBException {
        Connection conn = null;
        try {
            conn = getConnection();
            version = checkVersion(conn);
        } catch (Exception e) {
            currentState = DBState.NO_DB;
            message = e.getClass().getName() + ": " + e.getMessage();
            Logs.APP_LOG.error("Error updating database: " + message, e);
            throw new CruDBException("Problem checking version", e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * HSQL is told to SHUTDOWN after schema scripts and on stop. Failures are only logged, so
     * callers are never interrupted by this step.
     */
    public void shutdownIfHsql() {
        if (currentDBType.equals(DBType.HSQL)) {
            Connection conn = null;
            try {
                conn = getConnection();
                Statement st = null;
                try {
                    st = conn.createStatement();
                    st.execute("SHUTDOWN");
                } finally {
                    if (st != null) {
                        st.close();
                    }
                }
            } catch (Exception e) {
                Logs.APP_LOG.warn("Unexpected problem shutting down HSQLDB" + e.getMessage());
                // Error shutting down is weird but nothing we can do about it.
            } finally {
                closeConnection(conn);
            }
        }
    }

    /**
     * Reads the type from the configuration on each call rather than from currentDBType; both come
     * from the same configuration value.
     */
    public DBType getType() {
        return dbConfig.getType();
    }
}
