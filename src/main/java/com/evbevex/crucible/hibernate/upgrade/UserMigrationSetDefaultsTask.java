package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;

import java.sql.Connection;

/**
 * Upgrade from schema 73 (the defaults of users moved to SQL). The step is done entirely by that version's SQL upgrade script;
 * no Java work is needed before or after it, nor to undo it.
 */
public class UserMigrationSetDefaultsTask implements UpgradeTask {
    public void beforeUpgradeScript(Connection conn, DBType type) {
    }

    public void afterUpgradeScript(Connection conn, DBType type) {
    }

    public void upgradeFailed(Connection conn, DBType type) {
    }
}
