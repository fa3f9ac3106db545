// Stand-in for the vendor's ActiveObjects plugin backup (the "backup" bean): no plugins are
// loaded, so there is no plugin data to save and none to restore.
package com.atlassian.activeobjects.backup;

import com.atlassian.activeobjects.spi.Backup;
import com.atlassian.activeobjects.spi.BackupProgressMonitor;
import com.atlassian.activeobjects.spi.RestoreProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;

public class NoPluginDataBackup implements Backup {
    public void save(OutputStream stream, BackupProgressMonitor monitor) {
    }

    public void restore(InputStream stream, RestoreProgressMonitor monitor) {
    }
}
