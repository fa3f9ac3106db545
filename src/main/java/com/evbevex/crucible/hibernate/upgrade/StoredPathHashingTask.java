/*
 * Runs after the script has added cru_hash, and fills it in for each stored path still lacking
 * one. Ids and paths are read into a map and the select is closed. Then each path's hex-encoded
 * default digest is written back by id.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.util.HashUtils;
import com.evbevex.fisheye.util.JDBCHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Upgrade from schema 81: stored paths are found by the hash of the path, so every stored path
 * without a hash gets one after the script has added the column.
 */
public class StoredPathHashingTask implements UpgradeTask {
    /**
     * Only rows with a null hash are selected, so rows already hashed are left alone and a
     * repeated run does not redo them.
     */
    private static final String SELECT_UNHASHED = "SELECT cru_stored_path_id, cru_path FROM cru_stored_path WHERE cru_hash IS NULL";
    private static final String UPDATE_HASH = "UPDATE cru_stored_path SET cru_hash = ? WHERE cru_stored_path_id = ?";

    public void beforeUpgradeScript(Connection conn, DBType type) {
    }

    public void afterUpgradeScript(Connection conn, DBType type) throws SQLException {
        // LinkedHashMap keeps the rows in the order the select returned them, so the updates
        // follow that order. Every unhashed row is held in memory at once.
        Map<Integer, String> paths = new LinkedHashMap<Integer, String>();
        PreparedStatement select = conn.prepareStatement(SELECT_UNHASHED);
        ResultSet rs = null;
        try {
            rs = select.executeQuery();
            while (rs.next()) {
                paths.put(rs.getInt(1), rs.getString(2));
            }
        } finally {
            JDBCHelper.closeQuietly(rs, select);
        }
        PreparedStatement update = conn.prepareStatement(UPDATE_HASH);
        try {
            for (Map.Entry<Integer, String> path : paths.entrySet()) {
                // The hash depends on the path text alone, so equal paths get equal hashes. That
                // is why duplicates must be gone before a unique constraint on cru_hash is added.
                update.setString(1, HashUtils.getDefaultDigestHexEncoded(path.getValue()));
                update.setInt(2, path.getKey());
                update.executeUpdate();
            }
        } finally {
            JDBCHelper.closeQuietly(update);
        }
    }

    public void upgradeFailed(Connection conn, DBType type) {
    }
}
