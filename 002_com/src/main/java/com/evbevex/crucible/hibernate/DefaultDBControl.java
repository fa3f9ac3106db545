/*
 * Manages the lifecycle of a relational database used through Hibernate, with a small state
 * machine in currentState. The state moves from NO_DB or NO_TABLES through table creation,
 * constraints and seed data to STOPPED, then to STARTED or READ_ONLY and back. Schema work runs
 * plain SQL script files found under sqlDir by database type and schema version, through a
 * line-based interpreter on JDBC connections opened fresh for each job. The stored schema version
 * is read from a version table and re-read after each create or upgrade step, and start compares
 * it with the requested version to upgrade or refuse. A JVM shutdown hook registered on start
 * stops the database if the process exits while it is running.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.hibernate.upgrade.UpgradeTask;
import com.evbevex.crucible.hibernate.upgrade.UpgradeTaskManager;
import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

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

/**
 * Callers get instances through newInstance; the constructor probes the database at once, so each
 * instance begins in NO_DB, NO_TABLES or STOPPED.
 */
public class DefaultDBControl implements DBControl {
    /**
     * Chooses the class by configured type: DBType.ORACLE gets OracleDBControl and every other
     * type gets this class, and both constructors connect immediately.
     */
    public static DefaultDBControl newInstance(DatabaseConfig dbConfig, File sqlDir) {
        if (dbConfig.getType() == DBType.ORACLE) {
            return new OracleDBControl(dbConfig, sqlDir);
        } else {
            return new DefaultDBControl(dbConfig, sqlDir);
        }
    }

    /**
     * Volatile because the shutdown hook thread reads it through shutdownDb while other threads
     * change it; each public operation checks it first, and several throw IllegalStateException
     * when it is not the state they need.
     */
    protected volatile DBInfo.DBState currentState; // remember the db state
    protected volatile DBType currentDBType;
    /**
     * Null when no version table was found; start and isDowngrading unbox it, so they expect a
     * version row to exist once the state is STOPPED.
     */
    protected volatile Integer version = null;
    protected final DatabaseConfig dbConfig;
    protected File sqlDir;
    /**
     * Last connection or version-check error text, returned by getErrorMessage and included in
     * NO_DB exceptions; empty until an error occurs.
     */
    protected String message = "";
    /**
     * Created on each successful start so its stack trace records which caller started the
     * database and when; it is handed to each DBInfo snapshot.
     */
    protected Throwable startersStacktrace;
    /**
     * Optional listener told true after start and false on stop; each use is null-checked.
     */
    protected DBControlFactory dbControlFactory;

    /**
     * Opens one connection only to read the version and closes it in the finally block. Any
     * failure leaves the instance in NO_DB with a message and returns early, and the finally still
     * closes the connection. That includes a driver class that cannot be loaded and a version
     * table without row 1.
     */
    protected DefaultDBControl(DatabaseConfig dbConfig, File sqlDir) {
        this.dbConfig = dbConfig;
        this.sqlDir = sqlDir;
        currentDBType = dbConfig.getType();
        Connection conn = null;
        try {
            conn = connect();
            this.version = checkVersion(conn);
        } catch (Exception e) {
            currentState = DBInfo.DBState.NO_DB;
            message = String.format("Unable to connect to %s database %s: %s: %s",
                    new Object[]{currentDBType.getDisplayName(), dbConfig.getJdbcURL(), e.getClass().getName(), e.getMessage()});
            // A missing driver class gets an extra hint about installing the driver jar.
            if (e instanceof ClassNotFoundException) {
                message += ": is the database driver jar file properly installed in the FISHEYE_INST/lib directory?";
            }
            Logs.APP_LOG.error(message);
            Logs.APP_LOG.debug("Exception connecting to DB", e);
            return;
        } finally {
            closeConnection(conn);
        }
        // No version table means a fresh database that needs createTables; a version means the
        // schema exists but Hibernate is not set up yet.
        if (version == null) {
            currentState = DBInfo.DBState.NO_TABLES;
        } else {
            currentState = DBInfo.DBState.STOPPED;
        }
    }

    /**
     * Registered by start and removed by stop, so on JVM exit it acts only on a database that was
     * started; shutdownDb skips stop in any other state.
     */
    private final Thread shutdownHookThread = new Thread() {
        public void run() {
            shutdownDb();
        }
    };

    public void setDbControlFactory(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    public String getErrorMessage() {
        return message;
    }

    /**
     * Runs op on a new connection opened directly by connect, so unlike getConnection it does not
     * check for NO_DB. The connection is rolled back if needed and closed afterwards even when op
     * throws. A missing driver class is logged and rethrown as SQLException with the original as
     * cause.
     */
    public <T> T withConnection(JdbcOp<T> op) throws SQLException {
        Connection conn = null;
        try {
            conn = connect();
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
        // Builds a new snapshot from the current field values on each call.
        return new DefaultDBInfo(dbConfig, currentState, currentDBType, version, startersStacktrace);
    }

    public boolean isEmpty() {
        return DBInfo.DBState.NO_TABLES.equals(currentState);
    }

    public boolean isRunning() {
        return DBInfo.DBState.STARTED.equals(currentState);
    }

    public boolean isStopped() {
        return DBInfo.DBState.STOPPED.equals(currentState);
    }

    /**
     * Hook body: stops only a started or read-only database, and logs a failure instead of
     * throwing it, since nothing can catch it during JVM exit.
     */
    private void shutdownDb() {
        if (isRunning() || DBInfo.DBState.READ_ONLY.equals(currentState)) {
            try {
                stop();
            } catch (CruDBException e) {
                Logs.APP_LOG.error("Problem stopping DB", e);
            }
        }
    }

    /**
     * makeReadOnly needs STARTED and makeWritable needs READ_ONLY, so passing the same flag twice
     * in a row throws IllegalStateException. The state changes before the HibernateUtil call.
     */
    public void readOnly(boolean readOnly) throws IllegalStateException {
        if (readOnly) {
            makeReadOnly();
        } else {
            makeWritable();
        }
    }

    private void makeReadOnly() throws IllegalStateException {
        if (isRunning()) {
            currentState = DBInfo.DBState.READ_ONLY;
            HibernateUtil.makeReadOnly();
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.STARTED.name(),
                    currentState.name()));
        }
    }

    private void makeWritable() throws IllegalStateException {
        if (DBInfo.DBState.READ_ONLY.equals(currentState)) {
            currentState = DBInfo.DBState.STARTED;
            HibernateUtil.makeWritable();
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.READ_ONLY.name(),
                    currentState.name()));
        }
    }

    /**
     * Runtime.removeShutdownHook throws when the JVM is already shutting down, as when shutdownDb
     * calls this from the hook itself, so that failure is only logged. The factory is told first,
     * then the state becomes STOPPED before the Hibernate session and set-up are torn down.
     * shutdownIfHsql runs in every state, so stop on an already stopped HSQL database still sends
     * SHUTDOWN.
     */
    public void stop() throws CruDBException {
        try {
            // remove the shutdown hook
            Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
        } catch (Exception e) {
            Logs.APP_LOG.warn(e.getMessage());
        }
        if (isRunning() || DBInfo.DBState.READ_ONLY.equals(currentState)) {
            if (dbControlFactory != null) {
                dbControlFactory.changeState(false);
            }
            currentState = DBInfo.DBState.STOPPED;
            HibernateUtil.closeSession();
            HibernateUtil.destroy();
        }
        shutdownIfHsql();
    }

    public void start() throws CruDBException, IllegalStateException {
        // Uses the schema version the code expects, as reported by DbVersion.
        start(DbVersion.getDatabaseVersion());
    }

    /**
     * An empty database is built at the requested version: createTables moves to NO_CONSTRAINTS,
     * addConstraints to STOPPED, and addInitData runs in STOPPED, so the branch below then sees a
     * stopped database. E.g. stored version 3 with requested 5 upgrades through 4 to 5, while
     * stored 6 with requested 5 throws because downgrading is refused.
     */
    public void start(int version) throws CruDBException, IllegalStateException {
        Logs.CONSOLE.info("Starting database...");
        // create tables
        if (isEmpty()) {
            createTables(version);
            addConstraints(version);
            addInitData(version);
        }
        if (isStopped()) {
            if (this.version < version) {
                upgrade(version);
            } else if (this.version > version) {
                throw new IllegalStateException(makeVersionErrorMessage("starting", version));
            }

            // Hibernate is set up only after any upgrade, so it sees the final schema.
            HibernateUtil.setUp(dbConfig);

            // add the shutdown hook
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);

            this.currentState = DBInfo.DBState.STARTED;
            Logs.APP_LOG.info("DB Started.");
            startersStacktrace = new Throwable("started at " + new Date());
            if (dbControlFactory != null) {
                dbControlFactory.changeState(true);
            }
        } else if (DBInfo.DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(String.format("Database not available (%s). Current state: %s",
                    message,
                    currentState.name()));
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.STOPPED.name(),
                    currentState.name()));
        }
    }

    /**
     * Builds the downgrade refusal text from the stored version, the expected version and a help
     * link from HelpUtil; used by start and dropTables.
     */
    private String makeVersionErrorMessage(String operation, int expectedVersion) {
        return String.format(
                "Problem %s the database : The current database schema version is %s, but it should be %s or below. " +
                "Downgrading of the database is not supported. Please visit %s for information on restoring from a backup",
                operation,
                version,
                expectedVersion,
                HelpUtil.getHelpPath("fisheye.help.url.prefix", "fisheye.backup.restore.config")
        );
    }

    /**
     * Requires STOPPED and a stored version no higher than DbVersion's. The state becomes
     * NO_TABLES before the drop script runs, and the script matches the stored version, e.g.
     * version 7 on HSQL reads HSQL/schema/drop_7.sql under sqlDir. With no stored version no
     * script runs and only the state changes.
     */
    public void dropTables() throws CruDBException, IllegalStateException {
        // drop the db tables
        if (isStopped()) {
            if (isDowngrading()) {
                throw new IllegalStateException(makeVersionErrorMessage("stopping", DbVersion.getDatabaseVersion()));
            }

            currentState = DBInfo.DBState.NO_TABLES;
            BufferedReader in = null;
            File dropFile = null;
            if (version != null) {
                try {
                    dropFile = new File(sqlDir, currentDBType.name() + "/schema/drop_" + version + ".sql");
                    in = new BufferedReader(new FileReader(dropFile));
                    executeScript(in);
                } catch (IOException e) {
                    throw new CruDBException("Problem opening drop script", e);
                } catch (CruDBException e) {
                    throw new CruDBException(String.format("Problem running drop script (you may have to manually drop the DB) %s",
                            new Object[]{dropFile.getPath()}),
                            e);
                } finally {
                    IOHelper.close(in);
                }
                shutdownIfHsql();
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.STOPPED.name(),
                    currentState.name()));
        }
    }

    /**
     * Unboxes version, so it needs a stored version; true when the database schema is newer than
     * the code's.
     */
    private boolean isDowngrading() {
        return version > DbVersion.getDatabaseVersion();
    }

    /**
     * The parameter, not the field, picks tables_<version>.sql. After the script, updateVersion
     * re-reads the version row the script should create, and only then does the state move to
     * NO_CONSTRAINTS. A failure leaves NO_TABLES, or NO_DB if the re-read failed.
     */
    public void createTables(int version) throws CruDBException, IllegalStateException {
        if (isEmpty()) {
            BufferedReader in = null;
            File file = null;
            try {
                file = new File(sqlDir, currentDBType.name() + "/schema/tables_" + version + ".sql");
                in = new BufferedReader(new FileReader(file));
                executeScript(in);
                updateVersion();                            // now has a version row
                currentState = DBInfo.DBState.NO_CONSTRAINTS;
            } catch (IOException e) {
                throw new CruDBException("Problem opening create tables script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with create tables script %s", file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.NO_TABLES.name(),
                    currentState.name()));
        }
    }


    /**
     * Runs constraints_<version>.sql apart from table creation, then shuts HSQL down and marks the
     * schema STOPPED; a failed script leaves NO_CONSTRAINTS.
     */
    public void addConstraints(int version) throws CruDBException, IllegalStateException {
        // add constraints
        if (DBInfo.DBState.NO_CONSTRAINTS.equals(currentState)) {
            BufferedReader in = null;
            File file = null;
            try {
                file = new File(sqlDir, currentDBType.name() + "/schema/constraints_" + version + ".sql");
                in = new BufferedReader(new FileReader(file));
                executeScript(in);
                shutdownIfHsql();
                currentState = DBInfo.DBState.STOPPED;
            } catch (IOException e) {
                throw new CruDBException("Problem opening constraints script", e);
            } catch (CruDBException e) {
                throw new CruDBException(String.format("Problem with constraints script %s", file.getPath()), e);
            } finally {
                IOHelper.close(in);
            }
        } else {
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.NO_CONSTRAINTS.name(),
                    currentState.name()));
        }
    }

    /**
     * Loads seed rows from data_<version>.sql while STOPPED; a missing file is only logged as a
     * warning, so a version without seed data still starts.
     */
    public void addInitData(int version) throws CruDBException, IllegalStateException {
        // add initial data
        if (isStopped()) {
            BufferedReader in = null;
            File file = null;
            try {
                file = new File(sqlDir, currentDBType.name() + "/schema/data_" + version + ".sql");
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
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.NO_TABLES.name(),
                    currentState.name()));
        }
    }

    /**
     * Each pass runs the script named after the current stored version, e.g. stored 3 with
     * reqVersion 5 runs upgrade_3.sql and then upgrade_4.sql. The loop advances only because
     * doUpgrade re-reads the version from the database after each script, so each script must
     * raise the stored version. Any exception, including a missing file, is wrapped with the
     * script path, and the state stays STOPPED.
     */
    public void upgrade(int reqVersion) throws CruDBException, IllegalStateException {
        if (isStopped()) {
            File file = null;
            try {
                while (version < reqVersion) {
                    file = new File(sqlDir, currentDBType.name() + "/upgrade/upgrade_" + version + ".sql");
                    Logs.CONSOLE.info(String.format("Upgrading DB from version %d using %s", version, file));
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
            throw new IllegalStateException(String.format("Database must be in %s state, currently %s",
                    DBInfo.DBState.STOPPED.name(),
                    currentState.name()));
        }
    }


    private void doUpgrade(BufferedReader in) throws CruDBException, SQLException {
        // The upgrade task is looked up by the version being upgraded from. Its hooks get their
        // own connection, while the script runs on another one opened by executeScript. Only a
        // CruDBException triggers upgradeFailed; an SQLException from the hooks propagates without
        // it.
        UpgradeTask ut = UpgradeTaskManager.findUpgradeTasks(version);
        Connection conn = getConnection();
        try {
            ut.beforeUpgrade(conn);
            executeScript(in);
            IOHelper.close(in);
            // Must follow the script: the upgrade loop ends only when this re-read reports the new
            // version.
            updateVersion();
            ut.afterUpgrade(conn);
        } catch (CruDBException e) {
            ut.upgradeFailed(conn);
            throw e;
        } finally {
            closeConnection(conn);
        }
    }


    /**
     * Run a single SQL command from a string
     */
    public void executeCommand(String line) throws CruDBException {
        // The string goes through the full script interpreter, so it may hold several ;-terminated
        // statements, \n escapes and $ variables.
        executeScript(new BufferedReader(new StringReader(line)));
    }

    /**
     * Run an SQL script from a BufferedReader
     */
    public void executeScript(BufferedReader in) throws CruDBException {
        // Opens a new connection for each script, so each script commits independently of the
        // others.
        Connection conn = getConnection();
        try {
            executeScript(in, conn);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Interprets a line-based script. '!stop' ends reading, blank lines and lines starting with
     * '#' are skipped, and '!proc' ... '!endproc' sends the enclosed lines, joined by newlines, as
     * one statement. A '$name = query;' command stores the first column of the query's first row,
     * and other lines are joined with spaces until one ends with ';'. Everything is committed once
     * at the end.
     */
    public void executeScript(BufferedReader in, Connection conn) throws CruDBException {
        HashMap<String, Object> vars = new HashMap<String, Object>();
        int lineNo = 0;
        String sqlCommand = "";
        try {
            // The caller's auto-commit setting is saved here and restored in the finally.
            boolean autoCommitSave = conn.getAutoCommit();
            conn.setAutoCommit(false); // will be rolled back at the end
            Statement s = conn.createStatement();
            List<String> procLines = null;
            try {
                // lineNo counts every line read before '!stop', blank and comment lines included,
                // so an error reports the line on which the failing statement ended.
                for (String line; (line = in.readLine()) != null;) {
                    if (line.equals("!stop")) {
                        break;
                    }
                    lineNo++;
                    if (blankOrComment(line)) {
                        continue;
                    }

                    // Blank and '#' lines inside a procedure block are dropped by the check above;
                    // procedure text gets no variable substitution and bypasses processCommand.
                    if (line.equals("!proc")) {
                        procLines = new LinkedList<String>();
                    } else if (procLines != null) {
                        if (line.equals("!endproc")) {
                            // join each line with an newline
                            s.executeUpdate(StringUtils.join(procLines, "\n"));
                            procLines = null;
                        } else {
                            procLines.add(line);
                        }
                    } else {
                        // The regex matches a literal backslash followed by n in the script text
                        // and turns it into a real newline.
                        sqlCommand += line.replaceAll("\\\\n", "\n"); // join the strings after escaping the \n
                        if (sqlCommand.endsWith(";")) {
                            // A finished command whose first non-blank character is '$' is a
                            // variable assignment, not an update.
                            if (sqlCommand.trim().startsWith("$")) {
                                handleVariable(vars, sqlCommand, s);
                                sqlCommand = "";
                            } else {
                                // replacing existing variable names with their value first
                                for (Map.Entry<String, Object> es : vars.entrySet()) {
                                    sqlCommand =
                                            sqlCommand.replaceAll("\\$" + es.getKey(), es.getValue() == null ? "null" : es.getValue().toString());
                                }
                                Logs.APP_LOG.debug("Update executing: " + sqlCommand);
                                // Statements are sent with their trailing ';'; processCommand is
                                // the hook subclasses can override to rewrite each one.
                                s.executeUpdate(processCommand(sqlCommand));
                                sqlCommand = "";
                            }
                        } else {
                            // Multi-line statements are joined with a space, e.g. 'CREATE TABLE a
                            // (' then 'id int);' becomes 'CREATE TABLE a ( id int);'.
                            sqlCommand = sqlCommand + " ";
                        }
                    }
                }
                // Text left after the last line, such as a final statement without ';', is run
                // here with ';' appended; this path does no variable handling.
                String trimmedSqlCommand = sqlCommand.trim();
                if (trimmedSqlCommand.length() > 0) {
                    if (!trimmedSqlCommand.endsWith(";")) {
                        trimmedSqlCommand += ';'; // sensible behaviour, we don't have to be fushy about semicolon at the end.
                    }
                    s.executeUpdate(processCommand(trimmedSqlCommand)); // run last one.
                }
                conn.commit();
            } finally {
                s.close();
                // On success the commit has already happened and the rollback has nothing to undo;
                // on failure it discards uncommitted statements before auto-commit is restored.
                conn.rollback();
                conn.setAutoCommit(autoCommitSave);
            }
        } catch (IOException e) {
            // Both failure kinds become CruDBException carrying the line count and the command
            // text being built.
            throw new CruDBException(String.format(
                    "SQL script error on line %d: \"%s\" \n(%s), please contact http://www.atlassian.com/support/",
                    lineNo,
                    sqlCommand,
                    e.getMessage()), e);
        } catch (SQLException e) {
            throw new CruDBException(String.format(
                    "SQL script error on line %d: \"%s\" \n(%s), please contact http://www.atlassian.com/support/",
                    lineNo,
                    sqlCommand,
                    e.getMessage()), e);
        }
    }

    protected String processCommand(String sqlCommand) {
        // Returns the command unchanged here; it is also applied to the version queries, so an
        // override affects them too.
        return sqlCommand;
    }

    private void handleVariable(HashMap<String, Object> vars, String sqlCommand, Statement s) throws SQLException {
        // Splits at the first '=' only, so the query may contain '=' itself. The name is the text
        // before it without the leading '$'; with no rows the variable stays unset and later $name
        // references are left as written.
        String[] parts = sqlCommand.split("=", 2);
        ResultSet r = null;
        try {
            r = s.executeQuery(parts[1].trim());
            if (r.next()) {
                vars.put(parts[0].substring(1).trim(), r.getObject(1));
            }
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }

    private static boolean blankOrComment(String str) {
        // A comment must have '#' in the first column; an indented '#' line is treated as SQL.
        return str.trim().equals("") || str.startsWith("#");
    }

    public Connection getConnection() throws CruDBException, IllegalStateException {
        // Refuses in NO_DB with the stored error message; in any other state opens a new
        // connection and wraps driver or SQL failures in CruDBException. The caller owns the
        // connection and closes it through closeConnection.
        if (DBInfo.DBState.NO_DB.equals(currentState)) {
            throw new IllegalStateException(String.format("Database not available (%s). Current state: %s",
                    message,
                    currentState.name()));
        }
        try {
            Connection conn = connect();
            return conn;
        } catch (Exception e) {
            throw new CruDBException(e);
        }
    }

    private Connection connect() throws ClassNotFoundException, SQLException {
        // Loads the configured driver class by name so it can register with DriverManager before
        // the connection is requested.
        Class.forName(dbConfig.getJdbcDriverClass());
        return DriverManager.getConnection(dbConfig.getJdbcURL(), dbConfig.getUsername(), dbConfig.getPassword());
    }


    public void closeConnection(Connection conn) {
        // Rolls back uncommitted work on a connection without auto-commit before closing it; null
        // or already closed connections are ignored and errors are only logged, so it can run in
        // finally blocks.
        try {
            if (conn != null) {
                if (!conn.isClosed()) {
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                    }
                    conn.close();
                }
            }
        } catch (SQLException e) {
            Logs.APP_LOG.error("Error closing DB connection", e);
        }
    }

    /**
     * @return the current version of the database or <code>null</code> if there is no version table.
     */
    private Integer checkVersion(Connection conn) throws CruDBException, SQLException {
        String[] tableTypes = {"TABLE"};
        // Lists every table visible to the connection in any catalog and schema, and uses the
        // first whose name matches either version table; the match ignores case because databases
        // fold identifier case differently.
        ResultSet tables = conn.getMetaData().getTables(null, null, "%", tableTypes);

        Statement statement = conn.createStatement();
        try {
            // Rewinds the metadata cursor only when the statement reports a scrollable result set
            // type, since beforeFirst is not allowed on forward-only cursors.
            if (statement.getResultSetType() != ResultSet.TYPE_FORWARD_ONLY) {
                tables.beforeFirst(); // we expect cursor to be before first row
            }

            while (tables.next()) {
                String table = tables.getString("TABLE_NAME");
                // CRUVERSION and CRU_VERSION have different column names, so each is read with its
                // own query.
                if ("CRUVERSION".equalsIgnoreCase(table)) {
                    return pre31version(statement);
                } else if ("CRU_VERSION".equalsIgnoreCase(table)) {
                    return post31version(statement);
                }
            }
            return null;

        } finally {
            statement.close();
            tables.close();
        }

    }

    private Integer pre31version(Statement statement) throws CruDBException, SQLException {
        // Reads row 1 of the CRUVERSION table; a table without that row is an error, not an empty
        // database.
        Number cruVersion = (Number) querySingleValue(statement, "SELECT version FROM cruversion WHERE version_id = 1", "version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion.intValue();
    }

    private Integer post31version(Statement statement) throws CruDBException, SQLException {
        Number cruVersion = (Number) querySingleValue(statement,
                "SELECT cru_version FROM cru_version WHERE cru_version_id = 1",
                "cru_version");
        if (cruVersion == null) {
            throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
        }
        return cruVersion.intValue();
    }

    private Object querySingleValue(Statement statement, String query, String colName) throws SQLException {
        // Runs the query through processCommand like script statements and returns the named
        // column of the first row, or null when there are no rows.
        ResultSet rs = statement.executeQuery(processCommand(query));
        try {
            if (rs.next()) {
                return rs.getObject(colName);
            }
            return null;
        } finally {
            rs.close();
        }
    }

    private void updateVersion() throws CruDBException {
        // Re-reads the stored version on a fresh connection. Any failure puts the object into
        // NO_DB with the error text, and no method here moves out of NO_DB, so start and the
        // schema methods refuse afterwards.
        Connection conn = null;
        try {
            conn = getConnection();
            version = checkVersion(conn);
        } catch (Exception e) {
            currentState = DBInfo.DBState.NO_DB;
            message = e.getClass().getName() + ": " + e.getMessage();
            Logs.APP_LOG.error("Error updating database: " + message, e);
            throw new CruDBException("Problem checking version", e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Issues a SHUTDOWN to an HSQLDB database so that it is closed cleanly.
     */
    public void shutdownIfHsql() {
        // For DBType.HSQL only, sends SHUTDOWN on a new connection so the database is closed
        // cleanly after schema changes and on stop. Failures, including the NO_DB refusal from
        // getConnection, are logged as warnings and never thrown.
        if (currentDBType.equals(DBType.HSQL)) {
            Connection conn = null;
            try {
                conn = getConnection();
                Statement st = null;
                try {
                    st = conn.createStatement();
                    st.execute("SHUTDOWN");
                } finally {
                    if (st != null) st.close();
                }
            } catch (Exception e) {
                Logs.APP_LOG.warn("Unexpected problem shutting down HSQLDB" + e.getMessage());
            } finally {
                closeConnection(conn);
            }
        }
    }

    public DBType getType() {
        // Reads the type from the configuration, the same value the constructor copied into
        // currentDBType.
        return dbConfig.getType();
    }
}
