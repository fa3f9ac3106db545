/*
 * Runs after the script. It adds a unique constraint on cru_hash to cru_stored_path only when the
 * JDBC metadata shows no unique index on that column, so an existing unique index is not added a
 * second time.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.util.JDBCHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Upgrade from schema 84: adds the unique constraint on the stored path hash where the database
 * lacks it (after DedupeStoredPathUpgradeTask has removed duplicates).
 */
public class MissingStoredPathConstraintUpgradeTask implements UpgradeTask {
    private static final String ADD_CONSTRAINT = "ALTER TABLE cru_stored_path ADD CONSTRAINT cru_stored_path_hash_uk UNIQUE (cru_hash)";

    public void beforeUpgradeScript(Connection conn, DBType type) {
    }

    public void afterUpgradeScript(Connection conn, DBType type) throws SQLException {
        if (!hasUniqueHashIndex(conn)) {
            Statement st = conn.createStatement();
            try {
                st.executeUpdate(ADD_CONSTRAINT);
            } finally {
                JDBCHelper.closeQuietly(st);
            }
        }
    }

    private static boolean hasUniqueHashIndex(Connection conn) throws SQLException {
        // The table name is tried in both cases because metadata lookups match the name as the
        // database stores it, and databases differ in the case they use for unquoted names.
        for (String table : new String[]{"cru_stored_path", "CRU_STORED_PATH"}) {
            // unique=true limits the rows to unique indexes, and approximate=false asks for exact
            // rather than cached statistics.
            ResultSet rs = conn.getMetaData().getIndexInfo(null, null, table, true, false);
            try {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    // COLUMN_NAME is null on table-statistic rows, hence the null check. Any
                    // unique index that includes cru_hash counts, even one that spans more
                    // columns.
                    if (column != null && "cru_hash".equalsIgnoreCase(column)) {
                        return true;
                    }
                }
            } finally {
                JDBCHelper.closeQuietly(rs);
            }
        }
        return false;
    }

    public void upgradeFailed(Connection conn, DBType type) {
    }
}
