package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.ProgressMonitor;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A backup item made of files, saved by a {@link FileSaver} under a folder named after the item.
 */
public abstract class FileBackupItem extends OptionalBackupItem {
    /**
     * Extracts the archive entries of this item under the given path (a file, or a folder and all
     * below it) into the target folder, keeping their paths.
     *
     * @param path      the path inside the item's folder, e.g. "config.xml"
     * @param targetDir the folder the path is restored into
     */
    protected void extractPath(String path, File targetDir, ZipFile zip, ProgressMonitor<Message> monitor) throws IOException {
        String itemPrefix = getName() + "/";
        String wanted = itemPrefix + path;
        boolean found = false;
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            // archives made on Windows may use backslashes
            String name = entry.getName().replace('\\', '/');
            if (!(name.equals(wanted) || name.startsWith(wanted + "/"))) {
                continue;
            }
            found = true;
            File target = new File(targetDir, name.substring(itemPrefix.length()));
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            monitor.update(new Update(String.format("Restoring %s...", target.getPath())));
            target.getParentFile().mkdirs();
            InputStream in = zip.getInputStream(entry);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (entry.getTime() > 0) {
                target.setLastModified(entry.getTime());
            }
        }
        if (!found) {
            monitor.update(new Warning(String.format("%s not found in archive.", path)));
        }
    }
}
