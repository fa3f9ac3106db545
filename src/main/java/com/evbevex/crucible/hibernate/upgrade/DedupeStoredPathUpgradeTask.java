/*
 * Runs before the schema script. A first pass reads every stored path in id order and records the
 * lowest id for each path text, and it records each later id as a duplicate. A second pass
 * repoints revisions from each duplicate to that lowest id and then deletes the duplicate row.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.util.JDBCHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upgrade from schemas 81 and 84: a path must be stored once. Before the script runs, revisions on
 * a duplicate stored path are moved to the first stored path of that path, and the duplicates are
 * deleted.
 */
public class DedupeStoredPathUpgradeTask implements UpgradeTask {
    private static final String SELECT_PATHS = "SELECT cru_stored_path_id, cru_path FROM cru_stored_path ORDER BY cru_stored_path_id";
    private static final String MOVE_REVISIONS = "UPDATE cru_revision SET cru_path_id = ? WHERE cru_path_id = ?";
    private static final String DELETE_PATH = "DELETE FROM cru_stored_path WHERE cru_stored_path_id = ?";

    public void beforeUpgradeScript(Connection conn, DBType type) throws SQLException {
        Map<String, Integer> firstIdByPath = new HashMap<String, Integer>();
        // Each entry is {duplicate id, id it is merged into}. The pairs are gathered first, so no
        // row is updated or deleted while the select is still being read.
        List<int[]> duplicates = new ArrayList<int[]>();
        PreparedStatement select = conn.prepareStatement(SELECT_PATHS);
        ResultSet rs = null;
        try {
            rs = select.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                // Example: rows (3,"a"), (5,"b"), (7,"a") give a→3, b→5 and the one duplicate {7,
                // 3}. A null path is a valid HashMap key, so rows with null paths are merged with
                // each other as well.
                Integer first = firstIdByPath.get(rs.getString(2));
                if (first == null) {
                    firstIdByPath.put(rs.getString(2), id);
                } else {
                    duplicates.add(new int[]{id, first});
                }
            }
        } finally {
            JDBCHelper.closeQuietly(rs, select);
        }
        PreparedStatement move = conn.prepareStatement(MOVE_REVISIONS);
        PreparedStatement delete = conn.prepareStatement(DELETE_PATH);
        try {
            for (int[] duplicate : duplicates) {
                move.setInt(1, duplicate[1]);
                move.setInt(2, duplicate[0]);
                // Revisions are moved before the row is deleted, so none is left pointing at a
                // deleted id.
                move.executeUpdate();
                delete.setInt(1, duplicate[0]);
                delete.executeUpdate();
            }
        } finally {
            JDBCHelper.closeQuietly(move);
            JDBCHelper.closeQuietly(delete);
        }
    }

    public void afterUpgradeScript(Connection conn, DBType type) {
    }

    public void upgradeFailed(Connection conn, DBType type) {
    }
}
