/*
 * Writes files and whole directory trees from disk into a zip stream, naming each entry under the
 * backup item's name. Subclasses call addInstancePath or addPath, and both pass to the recursive
 * add, which walks folders, writes each regular file with its modification time and logs paths it
 * cannot store instead of failing. setBackupItem must be called first, because every entry name is
 * built from that item.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Saver;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.FileUtils;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * Base class to provide a common implementation to save an item to a zip stream.
 */
public abstract class FileSaver implements Saver {

    /**
     * Set by setBackupItem; its name becomes the top folder of every entry.
     */
    private BackupItem backupItem;

    protected void addPath(File zipPath, File absolutePath, ZipOutputStream zos, ProgressMonitor<Message> monitor) throws IOException {
        // For example, with an item named "repo", a zipPath of "a/b" becomes the entry "repo/a/b".
        add(new File(backupItem.getName(), zipPath.getPath()), absolutePath, zos, monitor);
    }

    protected void addInstancePath(String path, ZipOutputStream zos, ProgressMonitor<Message> monitor) throws IOException {
        // The same relative path names the entry and is resolved against the instance directory on
        // disk.
        addPath(new File(path), new File(AppConfig.getInstanceDir(), path), zos, monitor);
    }

    private void add(File zipPath, File absolutePath, ZipOutputStream zos, ProgressMonitor<Message> monitor) throws IOException {
        // A missing path is only logged, so the backup goes on without it.
        if (!absolutePath.exists()) {
            final String warning = String.format("Skipping %s: not found.", absolutePath.getAbsolutePath());
            Logs.APP_LOG.warn(warning);
        } else if (absolutePath.isDirectory()) {
            for (File file : absolutePath.listFiles()) {
                // Each child's name is appended to the entry path, so the zip keeps the folder
                // layout.
                add(new File(zipPath, file.getName()), file, zos, monitor);
            }
            // An empty folder is kept as a folder entry, since some (like a Git clone's refs) must exist.
            if (absolutePath.list().length == 0) {
                // A zip entry whose name ends in "/" is read as a directory.
                zos.putNextEntry(new ZipEntry(FileUtils.normaliseSeparators(zipPath.getPath()) + "/"));
            }
        } else if (absolutePath.isFile()) {
            monitor.update(new Update(String.format("Adding %s (%s)...", zipPath.getPath(),
                    com.evbevex.fisheye.util.FileUtils.formatFileSize(absolutePath.length()))));
            ZipEntry entry = new ZipEntry(FileUtils.normaliseSeparators(zipPath.getPath()));
            entry.setTime(absolutePath.lastModified());
            zos.putNextEntry(entry);
            // The bytes go into the entry opened just above, so putNextEntry must come first.
            IOHelper.copyStream(absolutePath, zos);
        } else {
            final String warning = String.format("Skipping %s: unknown file type.", absolutePath.getAbsolutePath());
            Logs.APP_LOG.warn(warning);
            monitor.update(new Update(warning));
        }
    }

    @Override
    public void setBackupItem(BackupItem backupItem) {
        this.backupItem = backupItem;
    }
}
