// Stand-in for com.atlassian.activeobjects.spi.Backup (the vendor's ActiveObjects plugin SPI, not
// served by a Maven registry): the plugins' data backup that the "backup" bean provides.
package com.atlassian.activeobjects.spi;

import java.io.InputStream;
import java.io.OutputStream;

public interface Backup {
    void save(OutputStream stream, BackupProgressMonitor monitor);

    void restore(InputStream stream, RestoreProgressMonitor monitor);
}
