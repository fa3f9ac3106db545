/*
 * Holds the five values passed to its constructor in final fields and returns them unchanged
 * through the DBInfo getters.
 */
package com.evbevex.crucible.hibernate;

/**
 * A snapshot of a database's state, taken by {@link DefaultDBControl#getInfo()}.
 */
public class DefaultDBInfo implements DBInfo {
    private final DatabaseConfig config;
    private final DBState state;
    private final DBType type;
    private final Integer version;
    private final Throwable startersStacktrace;

    public DefaultDBInfo(DatabaseConfig config, DBState state, DBType type, Integer version, Throwable startersStacktrace) {
        this.config = config;
        this.state = state;
        this.type = type;
        this.version = version;
        this.startersStacktrace = startersStacktrace;
    }

    public DBState state() {
        return state;
    }

    public DBType type() {
        return type;
    }

    public Integer currentVersion() {
        return version;
    }

    public DatabaseConfig getConnectionInfo() {
        return config;
    }

    public Throwable getStartersStacktrace() {
        return startersStacktrace;
    }

    public String toString() {
        // For a started database at version 42, the string ends in "STARTED (version 42)"; a null
        // version prints as "(version null)".
        return type + " " + config.getJdbcURL() + " " + state + " (version " + version + ")";
    }
}
