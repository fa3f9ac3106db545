/*
 * Resolves user names to ids with at most one query per distinct name on the connection it was
 * given. It caches each answer, including a miss, in a map for the life of the object, and it does
 * not close the connection.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.util.JDBCHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks users up in the user table on the upgrade's connection; each name is looked up once.
 */
public class UpgradeUserIdResolver implements UserIdResolver {
    private static final String SELECT_USER_ID = "SELECT cru_user_id FROM cru_user WHERE cru_user_name = ?";

    private final Connection conn;
    private final Map<String, Integer> ids = new HashMap<String, Integer>();

    public UpgradeUserIdResolver(Connection conn) {
        this.conn = conn;
    }

    public Integer resolve(String username) {
        if (username == null) {
            return null;
        }
        // containsKey is used rather than a null check on get, so a cached miss (null) is returned
        // without querying again.
        if (ids.containsKey(username)) {
            return ids.get(username);
        }
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(SELECT_USER_ID);
            statement.setString(1, username);
            rs = statement.executeQuery();
            // Only the first matching row is read, and a missing user is cached as null.
            Integer id = rs.next() ? rs.getInt(1) : null;
            ids.put(username, id);
            return id;
        } catch (SQLException e) {
            // resolve declares no SQLException, so a database error becomes an unchecked
            // exception, and nothing is cached for that name.
            throw new IllegalStateException("Could not look up user " + username, e);
        } finally {
            JDBCHelper.closeQuietly(rs);
            JDBCHelper.closeQuietly(statement);
        }
    }
}
