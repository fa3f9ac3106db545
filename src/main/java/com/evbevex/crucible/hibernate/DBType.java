/*
 * Describes each supported database: its display name, minimal schema version, configuration enum,
 * JDBC driver class, Hibernate dialect, URL template and default connection parameters, all fixed
 * per constant at construction. Each constant also checks a live Connection. isUTF8 queries the
 * server for its encoding or collation, and the SQL Server constants also check read-committed
 * snapshot through isTxIsolationOptimal. The private query helpers read one column of the first
 * row, and log and return null when no row comes back, which every check then treats as a failure.
 * Callers branch on the type with accept and a Visitor, map configuration enums back with
 * getForDatabaseType, and load driver jars with addDriverJars.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Declaration order matters to getForDatabaseType, which returns the first constant whose config
 * type matches.
 */
public enum DBType {
    
    /**
     * HSQL accepts any connection as UTF-8 without querying, and the constructor joins its three
     * default parameters into newline-separated properties lines.
     */
    HSQL("hsql", // display name
            1, // minimal Schema Version
            DatabaseType.Type.HSQL,
            "org.hsqldb.jdbcDriver", // driver,
            "org.hibernate.dialect.HSQLDialect", // dialect,
            "jdbc:hsqldb:%s", // urlTemplate,
            new Object[]{"/path/to/db"}, // exampleUrlParams
            "hsqldb.default_table_type=memory",
            "hsqldb.log_size=10",
            "nsql.enforce_strict_size=true"
            ) {
        public boolean isUTF8(Connection c) {
            return true;
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitHsql();
        }

        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            // HSQL needs no extra driver jars
        }
    },

    MYSQL("MySQL", // display name
            42, // minimal Schema Version
            DatabaseType.Type.MYSQL,
            "com.mysql.jdbc.Driver", // driver,
            "org.hibernate.dialect.MySQL5InnoDBDialect", // dialect,
            "jdbc:mysql://%s:%d/%s", // urlTemplate,
            new Object[]{"host", 3306, "dbname"}, // exampleUrlParams
            "useUnicode=true", // params
            "characterEncoding=UTF8", 
            "connectionCollation=UTF8_bin"
            ) {
        public boolean isUTF8(Connection c) throws SQLException {
            // Column 2 is read because the show variables result holds the variable name in column
            // 1 and its value in column 2; a null from an empty result falls to the error branch.
            String collation = doQuery(c, "show variables where variable_name = 'collation_database'", 2);
            // Require the utf8_bin collation (MariaDB names it utf8mb3_bin)
            if ("utf8_bin".equals(collation) || "utf8mb3_bin".equals(collation)) {
                return true;
            } else {
                Logs.APP_LOG.error("MySQL DB is using collation '" + collation + "'");
                return false;
            }
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitMySQL();
        }
    },

    /**
     * No trailing parameters are passed, so params becomes the join of an empty array, an empty
     * string.
     */
    ORACLE("Oracle", // display name
            71, // minimal Schema Version
            DatabaseType.Type.ORACLE,
            "oracle.jdbc.OracleDriver", // driver,
            "com.evbevex.crucible.hibernate.dialects.OracleLargeStringsDialect", // dialect,
            "jdbc:oracle:thin:@%s:%d:%s", // urlTemplate,
            new Object[]{"localhost", 1521, "dbname"} // exampleUrlParams
            ) {
        public boolean isUTF8(Connection c) throws SQLException {
            String charset = doQuery(c, "select value from nls_database_parameters where parameter='NLS_CHARACTERSET'", 1);
            // Only the character sets AL32UTF8 and UTF8 pass; anything else, including null when
            // no row is found, is logged and fails.
            if ("AL32UTF8".equals(charset) || "UTF8".equals(charset)) {
                return true;
            } else {
                Logs.APP_LOG.error("Oracle is using collation '" + charset + "'");
                return false;
            }
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitOracle();
        }
    },

    POSTGRESQL("PostgreSQL", // display name
            42, // minimal Schema Version
            DatabaseType.Type.POSTGRESQL,
            "org.postgresql.Driver", // driver,
            "org.hibernate.dialect.PostgreSQLDialect", // dialect,
            "jdbc:postgresql://%s:%d/%s", // urlTemplate,
            new Object[]{"localhost", 5432, "dbname"} // exampleUrlParams
            ) {
        public boolean isUTF8(Connection c) throws SQLException {
            // show server_encoding returns a single column; both UTF8 and UNICODE are accepted.
            String encoding = doQuery(c, "show server_encoding", 1);
            if ("UTF8".equals(encoding) || "UNICODE".equals(encoding)) {
                return true;
            } else {
                Logs.APP_LOG.error("PostgreSQL DB is using server encoding '" + encoding + "'");
                return false;
            }
        }

        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitPostgresSQL();
        }
    },

    /**
     * The three SQL Server constants share the jTDS driver, URL template, sqlserver jar
     * subdirectory and both checks; 2012 also reuses the 2008 dialect, visitor method and DDL
     * directory.
     */
    SQLSERVER2005("SQLServer 2005", // display name
            72,
            DatabaseType.Type.SQLSERVER_2005,
            "net.sourceforge.jtds.jdbc.Driver", // driver,
            "com.evbevex.crucible.hibernate.dialects.SQLServerUnicodeDialect", // dialect,
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", // urlTemplate,
            new Object[]{"localhost", 1433, "dbname"} // exampleUrlParams
            ) {

        @Override
        public boolean isUTF8(Connection c) throws SQLException {
            // For SQL Server, isUTF8 is answered by the collation check, which passes for
            // case-sensitive or binary collations instead of reading an encoding.
            return isSqlServerCollationCaseSensitive(c);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSQLServer2005();
        }

        @Override
        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        // Overrides the always-true default so that a SQL Server database without read-committed
        // snapshot is reported.
        @Override
        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }
    },

    SQLSERVER2008("SQLServer 2008", // display name
            72, // minimal Schema Version
            DatabaseType.Type.SQLSERVER_2008,
            "net.sourceforge.jtds.jdbc.Driver", // driver,
            "com.evbevex.crucible.hibernate.dialects.SQLServer2008UnicodeDialect", // dialect,
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", // urlTemplate,
            new Object[]{"localhost", 1433, "dbname"} // exampleUrlParams
            ) {

        @Override
        public boolean isUTF8(Connection c) throws SQLException {
            return isSqlServerCollationCaseSensitive(c);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSQLServer2008();
        }

        @Override
        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        @Override
        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }
    },

    SQLSERVER2012("SQLServer 2012", // display name
            72, // minimal Schema Version
            DatabaseType.Type.SQLSERVER_2012,
            "net.sourceforge.jtds.jdbc.Driver", // driver,
            "com.evbevex.crucible.hibernate.dialects.SQLServer2008UnicodeDialect", // dialect,
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s;", // urlTemplate,
            new Object[]{"localhost", 1433, "dbname"} // exampleUrlParams
            ) {

        @Override
        public boolean isUTF8(Connection c) throws SQLException {
            return isSqlServerCollationCaseSensitive(c);
        }

        @Override
        public <T> T accept(Visitor<T> visitor) {
            return visitor.visitSQLServer2008(); // 2012 is handled like 2008
        }

        @Override
        public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
            fcl.addJarsFromDir(new File(bundledDriverDir, "sqlserver"));
        }

        @Override
        public boolean isTxIsolationOptimal(Connection c) throws SQLException {
            return isReadCommittedSnapshotOn(c);
        }

        @Override
        public String getDdlDirectory() {
            // Uses the SQL Server 2008 DDL directory instead of deriving one from this constant's
            // own config type.
            return DatabaseType.Type.SQLSERVER_2008.toString().toUpperCase();
        }
    };


    private final String displayName;

    /**
     * Minimal schema version for this database, returned by getMinimalSchemaVersion.
     */
    private final int firstDbVersion;

    private final String driver;

    private final String dialect;

    /**
     * Format pattern for getUrlFromTemplate; the placeholders differ per constant, e.g. MySQL
     * takes host, port and database name.
     */
    private String urlTemplate;

    /**
     * The template formatted once with the constant's example arguments.
     */
    private final String exampleUrl;

    /**
     * Default connection parameters, one name=value per line, or empty when none are given.
     */
    private final String params;

    private final DatabaseType.Type.Enum dbConfigType;

    private DBType(String displayName,
                   int firstDbVersion,
                   DatabaseType.Type.Enum dbConfigType,
                   String driver,
                   String dialect,
                   String urlTemplate,
                   Object[] exampleUrlParams,
                   String... params) {

        this.displayName = displayName;
        this.firstDbVersion = firstDbVersion;
        this.driver = driver;
        this.dialect = dialect;
        this.urlTemplate = urlTemplate;
        // Formatting here means a template whose placeholders do not fit the example arguments
        // throws while the enum class initialises.
        this.exampleUrl = String.format(urlTemplate, exampleUrlParams);
        // Joining with a newline gives properties-style text, which applyConnectionPropsTo hands
        // to setParams; MySQL, for example, gives three lines starting with useUnicode=true.
        this.params = params == null ? "" : StringUtils.join(params, "\n");
        this.dbConfigType = dbConfigType;
    }

    /**
     * Each constant calls exactly one Visitor method for its kind, so callers branch on the type
     * without comparing constants.
     */
    public abstract <T> T accept(Visitor<T> visitor);

    /**
     * Returns the display name, so valueOf must be given the constant name rather than this text.
     */
    public String toString() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Falls back to the display name lower-cased in the US locale when no config type is set, so
     * the result does not depend on the default locale's case rules.
     */
    public String getConfigEnumName() {
        return dbConfigType == null ?
                getDisplayName().toLowerCase(Locale.US) :
                dbConfigType.toString();
    }

    public int getMinimalSchemaVersion() {
        return this.firstDbVersion;
    }

    public String getDriver() {
        return this.driver;
    }

    public String getDialect() {
        return this.dialect;
    }

    public String getParams() {
        return this.params;
    }

    /**
     * The args must match the template in count and type: %d slots need integers, or String.format
     * throws.
     */
    public String getUrlFromTemplate(Object ...args) {
        return String.format(urlTemplate, args);
    }

    public String getExampleUrl() {
        return this.exampleUrl;
    }

    public DatabaseType.Type.Enum getDbConfigType() {
        return dbConfigType;
    }

    /**
     * Called from the DatabaseConfig(DBType) constructor; it overwrites the dialect and driver
     * and, through setParams, replaces the earlier parameters with this type's defaults.
     */
    public void applyConnectionPropsTo(DatabaseConfig dbConfig) {
        dbConfig.setDialect(getDialect());
        dbConfig.setJdbcDriverClass(getDriver());
        if (getParams() != null) {
            dbConfig.setParams(getParams());
        }
    }

    /**
     * Linear scan by identity; with no match it returns null, which DatabaseConfig turns into a
     * RuntimeException.
     */
    public static DBType getForDatabaseType(DatabaseType.Type.Enum databaseType) {
        for (DBType dbType : values()) {
            if (dbType.getDbConfigType() == databaseType) {
                return dbType;
            }
        }
        return null;
    }

    /**
     * Sends every case to visitDefault, so a subclass overrides only the cases it treats
     * differently.
     */
    public static abstract class VisitorAdapter<T> implements Visitor<T> {
        public abstract T visitDefault();

        public T visitHsql() {
            return visitDefault();
        }

        public T visitMySQL() {
            return visitDefault();
        }

        public T visitPostgresSQL() {
            return visitDefault();
        }

        public T visitOracle() {
            return visitDefault();
        }

        public T visitSQLServer2005() {
            return visitDefault();
        }

        public T visitSQLServer2008() {
            return visitDefault();
        }
    }

    public interface Visitor<T> {
        public T visitHsql();

        public T visitMySQL();

        public T visitPostgresSQL();

        public T visitOracle();

        public T visitSQLServer2005();

        public T visitSQLServer2008();
    }

    abstract public boolean isUTF8(Connection c) throws SQLException;

    /**
     * Default for the non-SQL Server types; only the SQL Server constants override it with a
     * query.
     */
    public boolean isTxIsolationOptimal(Connection c) throws SQLException {
        return true;
    }

    /**
     * Only the first row is read; the result set and statement are closed in finally whether the
     * query returns a value, finds nothing or throws.
     */
    private static String doQuery(Connection c, String query, int column) throws SQLException {
        Statement s = null;
        ResultSet rs = null;
        try {
            s = c.createStatement();
            rs = s.executeQuery(query);
            if (rs.next()) {
                return rs.getString(column);
            } else {
                Logs.APP_LOG.error(query + " didn't return any rows.");
                return null;
            }
        } finally {
            if (rs != null)
                JDBCHelper.closeQuietly(rs);
            if (s != null)
                JDBCHelper.closeQuietly(s);
        }
    }

    private static String doQueryForCurrentCatalog(Connection c, String query, int column) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The connection's current catalog is bound to the query's first placeholder, so each
        // query passed here filters on the database name.
        String schemaName = c.getCatalog();
        try {
            ps = c.prepareStatement(query);
            ps.setString(1, schemaName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(column);
            } else {
                Logs.APP_LOG.error(query + " didn't return any rows.");
                return null;
            }
        } finally {
            if (rs != null)
                JDBCHelper.closeQuietly(rs);
            if (ps != null)
                JDBCHelper.closeQuietly(ps);
        }
    }

    /**
     * For example, MYSQL loads jars from the mysql subdirectory of bundledDriverDir; HSQL and the
     * SQL Server constants override this.
     */
    public void addDriverJars(FishEyeClassLoader fcl, File bundledDriverDir) throws MalformedURLException {
        // by default, add the jars from the driver subdirectory named after this type
        fcl.addJarsFromDir(new File(bundledDriverDir, name().toLowerCase(Locale.US)));
    }

    static boolean isSqlServerCollationCaseSensitive(Connection c) throws SQLException {
        String collation = doQueryForCurrentCatalog(c, "select collation_name from sys.databases where name = ?", 1);
        // Substring match on the collation name: a name containing _CS or _BIN passes, one with
        // neither fails, and null from a missing row fails too.
        if (collation != null && (collation.contains("_CS") || collation.contains("_BIN") || collation.contains("_BIN2"))) {
            return true;
        } else {
            Logs.APP_LOG.error("SQLServer DB is using a collation which is not case sensitive: '" + collation + "'");
            return false;
        }
    }

    static boolean isReadCommittedSnapshotOn(Connection c) throws SQLException {
        String txIsolation =
                doQueryForCurrentCatalog(c, "select is_read_committed_snapshot_on from sys.databases where name = ?", 1);
        // Only the string 1 counts as enabled; any other value, including null when the current
        // database has no row, is logged as an error and returns false.
        if ("1".equals(txIsolation)) { // read_committed_snapshot is on
            return true;
        } else {
            Logs.APP_LOG.error("SQLServer DB is using a default transaction isolation level which may lead to performance issues.  See " +
                    "https://confluence.atlassian.com/display/FISHEYE/Migrating+to+SQL+Server.");
            return false;
        }
    }

    /**
     * Upper-cased config type name; SQLSERVER2012 overrides this.
     */
    public String getDdlDirectory() {
        return getDbConfigType().toString().toUpperCase();
    }
}
