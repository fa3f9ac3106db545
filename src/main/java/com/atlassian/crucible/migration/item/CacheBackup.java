/*
 * Backs up and restores two directories named relative to the instance directory, through the zip
 * archive of a backup. The saver is built by SaverFactory for this item, and it adds each path of
 * PATHS to the archive. The restorer extracts the same paths back under the instance directory.
 * Saving and restoring stay in step because they read this one list.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.atlassian.crucible.migration.SaverFactory;
import com.evbevex.fisheye.AppConfig;

import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Backs up the caches of the instance: the repository caches (var/cache) and the cross-repository
 * and review search indexes (cache), restored to the same places.
 */
public class CacheBackup extends FileBackupItem {
    /**
     * Both sides use this list, in this order: a path added here is both written to the archive
     * and extracted from it.
     */
    private static final String[] PATHS = {"cache", "var/cache"};

    private static class SaverImpl extends FileSaver {
        @Override
        public void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException {
            for (String path : PATHS) {
                addInstancePath(path, zos, monitor);
            }
        }
    }

    public Saver getSaver(AutowireCapableBeanFactory beanFactory) {
        return SaverFactory.create(beanFactory, SaverImpl.class, this);
    }

    public String getName() {
        return "cache";
    }

    public String getDescription() {
        return "repository caches and search indexes";
    }

    public Restorer getRestorer(final ZipFile zip, final ProgressMonitor monitor, Map<String, String> properties) throws BackupException {
        return new Restorer() {
            public void restore() throws IOException {
                for (String path : PATHS) {
                    extractPath(path, AppConfig.getInstanceDir(), zip, monitor);
                }
            }
        };
    }
}
