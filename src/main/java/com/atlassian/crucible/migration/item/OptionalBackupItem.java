package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupItem;

/**
 * A backup item that may be left out, is included unless left out explicitly, and belongs in the
 * backups of both the review server and the repository browser.
 */
public abstract class OptionalBackupItem implements BackupItem {
    public boolean isMandatory() {
        return false;
    }

    public boolean isDefault() {
        return true;
    }

    public boolean isCrucible() {
        return true;
    }

    public boolean isFishEye() {
        return true;
    }
}
