package com.evbevex.crucible.hibernate;

/**
 * What a {@link DBControl} knows of its database.
 */
public interface DBInfo {
    /**
     * The life cycle of a database: NO_DB (unreachable), NO_TABLES (empty), NO_CONSTRAINTS (tables
     * created), STOPPED (schema complete), STARTED (Hibernate running) and READ_ONLY.
     */
    enum DBState {
        NO_DB,
        NO_TABLES,
        NO_CONSTRAINTS,
        STOPPED,
        STARTED,
        READ_ONLY
    }

    DBState state();

    DBType type();

    /**
     * @return the schema version read from the database, or null when it has no version table
     */
    Integer currentVersion();

    DatabaseConfig getConnectionInfo();

    /**
     * @return where and when the database was last started, or null if it never was
     */
    Throwable getStartersStacktrace();
}
