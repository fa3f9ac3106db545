package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.ActiveObjectsBackup;
import com.atlassian.crucible.migration.item.CacheBackup;
import com.atlassian.crucible.migration.item.ConfigBackup;
import com.atlassian.crucible.migration.item.SQLBackup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the backup items by name, in the order they are backed up and restored: configuration
 * first, then the caches, then the SQL data, then the plugins' data.
 */
public abstract class AbstractBackupManager implements BackupManager {
    public static final Map<String, BackupItem> items;

    static {
        Map<String, BackupItem> all = new LinkedHashMap<String, BackupItem>();
        for (BackupItem item : new BackupItem[] {new ConfigBackup(), new CacheBackup(), new SQLBackup(), new ActiveObjectsBackup()}) {
            all.put(item.getName(), item);
        }
        items = Collections.unmodifiableMap(all);
    }
}
