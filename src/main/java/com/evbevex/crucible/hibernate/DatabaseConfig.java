/*
 * Holds one database connection setup as a Properties map (URL, credentials, dialect, driver and
 * extra parameters), plus pool sizes, a driver source and two flags. Every constructor runs
 * this(DBType), which lets the type write its default dialect, driver and parameters before any
 * caller values are applied. The parameters are stored twice, on their own in params and merged
 * into dbprops beside the fixed keys, so setParams must first strip the old parameter keys from
 * dbprops. stealConnections splits off a copy with its own fixed pool size and shrinks this
 * config's pool so that the two together keep the original maximum.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.util.PropertiesUtil;

import java.util.Properties;

public class DatabaseConfig {
    //jdbc url to database (without username/password)
    public static final String JDBCURL = "jdbcUrl";
    //name of class for dialect
    public static final String DIALECT = "jdbcDialect";
    //Name of class for driver
    public static final String DRIVER = "jdbcDriverClass";

    /**
     * Keys under which the credentials are kept in the map returned by getProperties.
     */
    public static final String USERNAME = "jdbcUsername";
    public static final String PASSWORD = "jdbcPassword";

    /**
     * Pool bounds used when no size is given; the DatabaseType constructor falls back to them when
     * the configuration omits a size.
     */
    public static final int DEFAULT_MIN_POOL_SIZE = 5;
    public static final int DEFAULT_MAX_POOL_SIZE = 20;


    // copy constructor
    public DatabaseConfig(DatabaseConfig dbConfig) {
        // Starts from the type defaults, then swaps in a clone of the source map so that later
        // changes to either config do not reach the other.
        this(dbConfig.dbType);
        this.dbprops = (Properties) dbConfig.getProperties().clone();
        this.minPoolSize = dbConfig.getMinPoolSize();
        this.maxPoolSize = dbConfig.getMaxPoolSize();
        this.driverSource = dbConfig.driverSource;
        this.showSQL = dbConfig.showSQL;
        this.generateStatistics = dbConfig.generateStatistics;
        // Runs after the clone, so the type's default parameter keys, which this(...) put in
        // params, are removed from the cloned map before the source's parameters are loaded into
        // both sets.
        setParams(dbConfig.getParams());
    }

    public DatabaseConfig(DBType dbType, String jdbcURL, String username, String password, DriverSource.Enum driverSource, int minPoolSize, int maxPoolSize) {
        this(dbType);
        this.minPoolSize = minPoolSize;
        this.maxPoolSize = maxPoolSize;
        this.driverSource = driverSource;
        // Properties.setProperty rejects null values, so jdbcURL, username and password must be
        // non-null here.
        dbprops.setProperty(JDBCURL, jdbcURL);
        dbprops.setProperty(USERNAME, username);
        dbprops.setProperty(PASSWORD, password);
    }

    public DatabaseConfig(DatabaseType dbconfig) {
        // An unknown type is rejected by fromDatabaseTypeEnum before validation runs.
        this(fromDatabaseTypeEnum(dbconfig.getType()));

        // Must run before the connection fields are read below, so a missing connection or
        // credential gives a descriptive RuntimeException instead of a NullPointerException.
        validateDBConfig(dbconfig);

        if (dbconfig.getParameters() != null) {
            // load the parameters into both property sets
            PropertiesUtil.loadFromString(dbprops, dbconfig.getParameters());
            PropertiesUtil.loadFromString(params, dbconfig.getParameters());
        }

        //dialect
        if (dbconfig.getConnection().isSetDialect()) {
            dbprops.setProperty(DatabaseConfig.DIALECT, dbconfig.getConnection().getDialect());
        } else {
            // Rewrites the default that this(...) already set, so a jdbcDialect key in the
            // parameters loaded above cannot replace it.
            dbprops.setProperty(DatabaseConfig.DIALECT, dbType.getDialect());
        }

        //driver
        if (dbconfig.getConnection().isSetDriver()) {
            dbprops.setProperty(DatabaseConfig.DRIVER, dbconfig.getConnection().getDriver());
        } else {
            dbprops.setProperty(DatabaseConfig.DRIVER, dbType.getDriver());
        }

        //jdbc url, username and password
        dbprops.setProperty(DatabaseConfig.JDBCURL, dbconfig.getConnection().getJdbcurl());
        dbprops.setProperty(DatabaseConfig.USERNAME, dbconfig.getConnection().getUsername());
        dbprops.setProperty(DatabaseConfig.PASSWORD, dbconfig.getConnection().getPassword());

        //pool size
        maxPoolSize = (dbconfig.getConnection().isSetMaxPoolSize()) ? dbconfig.getConnection().getMaxPoolSize().intValue() : DEFAULT_MAX_POOL_SIZE;
        minPoolSize = (dbconfig.getConnection().isSetMinPoolSize()) ? dbconfig.getConnection().getMinPoolSize().intValue() : DEFAULT_MIN_POOL_SIZE;

        //driver source
        if (dbconfig.getConnection().isSetDriverSource()) {
            driverSource = dbconfig.getConnection().getDriverSource();
        }
    }

    /**
     * Checks only that values are present; empty strings pass.
     */
    private void validateDBConfig(DatabaseType dbconfig) {
        if (dbconfig.getConnection() == null)
            throw new RuntimeException("Database Configuration must provide connection information");
        if (dbconfig.getConnection().getJdbcurl() == null)
            throw new RuntimeException("The JDBC URL must be provided for the database connection");
        if (dbconfig.getConnection().getUsername() == null)
            throw new RuntimeException("The JDBC Username must be provided for the database connection");
        if (dbconfig.getConnection().getPassword() == null)
            throw new RuntimeException("The JDBC Password must be provided for the database connection");
    }

    public DatabaseConfig(DBType dbType) {
        super();
        // Every constructor passes through here and later code dereferences dbType, so a null type
        // is refused at once.
        if (dbType == null) {
            throw new NullPointerException("database type must be specified");
        }
        this.dbType = dbType;
        // Field initialisers for params and dbprops run after super(), so both maps exist when
        // applyConnectionPropsTo calls back into setDialect, setJdbcDriverClass and setParams.
        this.dbType.applyConnectionPropsTo(this);
    }

    /**
     * All the properties for the configuration. This Properties object holds the entire configuration of the
     * database driver, and hibernate.
     *
     * @return the current properties map.
     */

    public Properties getProperties() {
        return dbprops;
    }

    public String getJdbcURL() {
        return dbprops.getProperty(JDBCURL);
    }

    public void setJdbcURL(String jdbcURL) {
        dbprops.setProperty(JDBCURL, jdbcURL);
    }

    public String getJdbcDriverClass() {
        return dbprops.getProperty(DRIVER);
    }

    public void setJdbcDriverClass(String jdbcDriverClass) {
        dbprops.setProperty(DRIVER, jdbcDriverClass);
    }

    public String getUsername() {
        return dbprops.getProperty(USERNAME);
    }

    public void setUsername(String username) {
        // The username is trimmed before it is stored; a null username throws NullPointerException
        // from trim.
        dbprops.setProperty(USERNAME, username.trim());
    }

    public String getPassword() {
        return dbprops.getProperty(PASSWORD);
    }

    public void setPassword(String password) {
        dbprops.setProperty(PASSWORD, password);
    }

    public String getDialect() {
        return dbprops.getProperty(DIALECT);
    }

    public void setDialect(String dialect) {
        dbprops.setProperty(DIALECT, dialect);
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * Set any DB specific parameter here.
     *
     * @param name
     * @param value
     */
    public void setParam(String name, String value) {
        // The value goes into both sets, so the next setParams call removes it from dbprops again.
        dbprops.setProperty(name, value);
        params.setProperty(name, value);
    }

    private DBType dbType;
    /**
     * Only the DB-specific parameters; setParams uses them to know which keys to strip from
     * dbprops.
     */
    private Properties params = new Properties();
    /**
     * The full configuration: fixed keys such as JDBCURL and DIALECT plus a copy of every
     * parameter.
     */
    private Properties dbprops = new Properties();
    private int minPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int maxPoolSize = DEFAULT_MAX_POOL_SIZE;
    /**
     * May be null, in which case getDriverSource picks a default.
     */
    private DriverSource.Enum driverSource;
    private boolean showSQL = false;
    private boolean generateStatistics = false;

    public DBType getType() {
        return dbType;
    }

    /**
     * Takes the type of getType, so the admin pages can set it (they post the enum constant name,
     * e.g. "MYSQL", which DBTypeConverter turns into the type). It resets dialect and driver to the
     * type defaults, discarding custom values, but leaves the parameters untouched.
     */
    public void setType(DBType type) {
        // A null type throws NullPointerException at getDialect after dbType has already been set
        // to null.
        this.dbType = type;
        setDialect(dbType.getDialect());
        setJdbcDriverClass(dbType.getDriver());
    }

    public String getDriverSource() {
        // For example, an HSQL config with no source reports BUNDLED, and a MySQL one reports
        // USER.
        if (driverSource == null) {
            if (getType() == DBType.HSQL) {
                return DriverSource.BUNDLED.toString();
            } else {
                return DriverSource.USER.toString();
            }
        } else {
            return driverSource.toString();
        }
    }

    public void setDriverSource(String driverSource) {
        this.driverSource = DriverSource.Enum.forString(driverSource);
    }

    public boolean isShowSQL() {
        return showSQL;
    }

    public boolean isGenerateStatistics() {
        return generateStatistics;
    }

    public void setShowSQL(boolean showSQL) {
        this.showSQL = showSQL;
    }

    public void setGenerateStatistics(boolean generateStatistics) {
        this.generateStatistics = generateStatistics;
    }

    /**
     * Replaces the DB specific parameters with those parsed from the given string.
     *
     * @param params the parameters in properties format
     */
    public void setParams(String params) {
        // The old parameter keys are removed from dbprops first; without this, a parameter dropped
        // from the new text would stay in the full configuration.
        for (Object key : this.params.keySet()) {
            dbprops.remove(key);
        }
        this.params.clear();
        PropertiesUtil.loadFromString(this.params, params);
        PropertiesUtil.loadFromString(dbprops, params);
    }

    public String getParams() {
        // Serialises only params, so the fixed keys in dbprops never appear here.
        return PropertiesUtil.saveToStringSansComments(this.params);
    }

    private static DBType fromDatabaseTypeEnum(DatabaseType.Type.Enum type) {
        DBType dbType = DBType.getForDatabaseType(type);
        if (dbType == null) {
            throw new RuntimeException("Database Type unknown: " + type);
        }
        return dbType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance never equals a DatabaseConfig.
        if (o == null || getClass() != o.getClass()) return false;

        DatabaseConfig that = (DatabaseConfig) o;

        if (generateStatistics != that.generateStatistics) return false;
        if (maxPoolSize != that.maxPoolSize) return false;
        if (minPoolSize != that.minPoolSize) return false;
        if (showSQL != that.showSQL) return false;
        if (dbType != that.dbType) return false;
        // Compares the full property maps, so the URL, credentials, dialect and driver all take
        // part through dbprops.
        if (dbprops != null ? !dbprops.equals(that.dbprops) : that.dbprops != null) return false;
        if (params != null ? !params.equals(that.params) : that.params != null) return false;
        //noinspection RedundantIfStatement
        if (driverSource != null ? !driverSource.equals(that.driverSource) : that.driverSource != null) return false;

        return true;
    }

    /**
     * Split the DatabaseConfig into 2 parts so that we can have different pool sizes.
     * This pool returns the new DatabaseConfig and updates itself.
     *
     * @param howMany the number of connections to isolate in the new pool
     * @return the new config for the isolated pool
     */
    public DatabaseConfig stealConnections(int howMany) {
        int stolenPoolSize;
        int newMaxPoolSize;

        if (howMany <= 0)
            throw new IllegalArgumentException("howMany must be greater than 0");

        if (maxPoolSize <= 1)
            throw new IllegalStateException("Can't isolate connection from a pool of max size of " + maxPoolSize);

        // With maxPoolSize 20: howMany 5 steals 5, leaving 15; howMany 15 is past the half and
        // steals 7, leaving 13; howMany 25 steals 10, leaving 10.
        if (howMany >= maxPoolSize) {
            stolenPoolSize = maxPoolSize / 2;
        } else if (howMany <= maxPoolSize / 2) {
            stolenPoolSize = howMany;
        } else {
            stolenPoolSize = howMany / 2;
        }

        // The three cases keep stolenPoolSize between 1 and maxPoolSize/2, so both pools keep at
        // least one connection.
        newMaxPoolSize = maxPoolSize - stolenPoolSize;


        this.setMaxPoolSize(newMaxPoolSize);
        // Lowering the minimum keeps it from exceeding the new maximum, e.g. min 5 stays 5 under
        // max 15 but would drop to 2 under max 2.
        this.setMinPoolSize(Math.min(newMaxPoolSize, this.getMinPoolSize()));

        // The copy is taken after this config is updated, then its min and max are both pinned to
        // the stolen size, giving a fixed-size pool.
        DatabaseConfig ret = new DatabaseConfig(this);
        ret.setMaxPoolSize(stolenPoolSize);
        ret.setMinPoolSize(stolenPoolSize);

        return ret;
    }

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares, so equal configs hash alike.
        int result = params != null ? params.hashCode() : 0;
        result = 31 * result + (dbprops != null ? dbprops.hashCode() : 0);
        result = 31 * result + (dbType != null ? dbType.hashCode() : 0);
        result = 31 * result + (driverSource != null ? driverSource.hashCode() : 0);
        result = 31 * result + minPoolSize;
        result = 31 * result + maxPoolSize;
        result = 31 * result + (driverSource != null ? driverSource.hashCode() : 0);
        result = 31 * result + (showSQL ? 1 : 0);
        result = 31 * result + (generateStatistics ? 1 : 0);
        return result;
    }

    public String toString() {
        // Leaves out the property maps, so the URL, credentials and parameters are not printed.
        return "DatabaseConfig{" +
                "dbType=" + dbType +
                ", minPoolSize=" + minPoolSize +
                ", maxPoolSize=" + maxPoolSize +
                ", showSQL=" + showSQL +
                ", generateStatistics=" + generateStatistics +
                ", driverSource=" + driverSource +
                '}';
    }
}
