package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DbVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs last after every upgrade script: moves the stored schema version from the version being
 * upgraded from to the next one, unless the script has already changed it.
 */
public class BumpDbVersionUpgradeTask implements UpgradeTask {
    private static final String BUMP = "UPDATE cru_version SET cru_version = ? WHERE cru_version_id = ? AND cru_version = ?";

    private final int fromVersion;

    public BumpDbVersionUpgradeTask(int fromVersion) {
        this.fromVersion = fromVersion;
    }

    public void beforeUpgradeScript(Connection conn, DBType type) {
    }

    public void afterUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException {
        PreparedStatement statement = conn.prepareStatement(BUMP);
        try {
            statement.setInt(1, fromVersion + 1);
            statement.setInt(2, DbVersion.DATABASE_VERSION_ID);
            statement.setInt(3, fromVersion);
            statement.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } finally {
            statement.close();
        }
    }

    public void upgradeFailed(Connection conn, DBType type) {
    }
}
