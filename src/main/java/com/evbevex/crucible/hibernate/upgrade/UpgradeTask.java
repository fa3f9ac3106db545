package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Java work done around one SQL upgrade script (from one schema version to the next), on the
 * maintenance connection of the database being upgraded.
 */
public interface UpgradeTask {
    void beforeUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException;

    void afterUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException;

    void upgradeFailed(Connection conn, DBType type) throws SQLException;
}
