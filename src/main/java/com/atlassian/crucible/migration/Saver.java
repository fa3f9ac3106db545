package com.atlassian.crucible.migration;

import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.util.Map;

/**
 * Writes one backup item into the backup archive.
 */
public interface Saver {
    void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException;

    void setBackupItem(BackupItem backupItem);
}
