/*
 * Gets or creates the database timestamp in one JDBC callback, run by the current DBControl's
 * withConnection. On the first call there is no row, so the current time in seconds is stored and
 * returned. Later calls read that stored value back, so the number stays fixed for the life of the
 * database.
 */
package com.evbevex.crucible.hibernate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the database's timestamp: a number stored in the version table (row
 * {@link DbVersion#DATABASE_TIMESTAMP_ID}) the first time it is asked for. A search index built
 * from another database (before a restore or migration) carries another timestamp and is rebuilt.
 */
public class DbVersionManager {
    private static final String SELECT = "SELECT cru_version FROM cru_version WHERE cru_version_id = ?";
    private static final String INSERT = "INSERT INTO cru_version (cru_version_id, cru_version) VALUES (?, ?)";

    private final DBControlFactory dbControlFactory;

    public DbVersionManager(DBControlFactory dbControlFactory) {
        this.dbControlFactory = dbControlFactory;
    }

    public int getDbTimeStamp() throws SQLException {
        return dbControlFactory.getCurrentControl().withConnection(new JdbcOp<Integer>() {
            public Integer withConnection(Connection conn) throws SQLException {
                PreparedStatement select = conn.prepareStatement(SELECT);
                try {
                    select.setInt(1, DbVersion.DATABASE_TIMESTAMP_ID);
                    ResultSet rs = select.executeQuery();
                    try {
                        // When the row is found the method returns here; the finally blocks still
                        // close the result set and the statement before the value is handed back.
                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    select.close();
                }
                // The time is taken in whole seconds and cut to int; for example, 5,000,250 ms
                // gives 5000.
                int now = (int) (System.currentTimeMillis() / 1000);
                PreparedStatement insert = conn.prepareStatement(INSERT);
                try {
                    insert.setInt(1, DbVersion.DATABASE_TIMESTAMP_ID);
                    insert.setInt(2, now);
                    insert.executeUpdate();
                    // With autocommit on, the insert is already committed. Otherwise it is
                    // committed here so that the row persists and later calls read it instead of
                    // inserting again.
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                } finally {
                    insert.close();
                }
                return now;
            }
        });
    }
}
