/*
 * Stores Active Objects plugin data as an optional backup item, selected by default, for both
 * Crucible and FishEye. The saver writes the plugin data into a single zip entry under the item
 * name, and the restorer reads that same entry back. Restoring first replaces the running Spring
 * context with the restore context and starts the database, and only then passes the entry to the
 * Active Objects restore. Both directions report progress through an adaptor that turns the
 * plugin's progress callbacks into migration messages.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.activeobjects.spi.Backup;
import com.atlassian.activeobjects.spi.BackupProgressMonitor;
import com.atlassian.activeobjects.spi.RestoreProgressMonitor;
import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.ctl.Restore;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Backup item for the Active Objects plugin
 */
public class ActiveObjectsBackup implements BackupItem
{
    /**
     * Item name, also used as the folder prefix of the zip entry, so changing it changes where
     * existing backups are looked up.
     */
    private static final String NAME = "ao";

    /**
     * Resolves to "ao/database.xml"; the saver and restorer must agree on this path, or a restore
     * finds no entry and skips the data without an error.
     */
    private static final String ZIP_ENTRY = NAME + "/database.xml";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "ActiveObjects";
    }

    @Override
    public boolean isCrucible()
    {
        return true;
    }

    @Override
    public boolean isFishEye()
    {
        return true;
    }

    @Override
    public boolean isMandatory()
    {
        // Not mandatory, so the item can be left out of a backup; isDefault below returns true.
        return false;
    }

    @Override
    public boolean isDefault()
    {
        return true;
    }

    @Override
    public Saver getSaver(AutowireCapableBeanFactory beanFactory)
    {
        // Looks up the Active Objects backup service by the bean name "backup" and keeps it in the
        // saver for the later save call.
        Backup backup = beanFactory.getBean("backup", Backup.class);
        return new ActiveObjectsSaver(backup);
    }

    @Override
    public Restorer getRestorer(ZipFile zipFile, ProgressMonitor progressMonitor, Map<String, String> map) throws BackupException
    {
        // The option map is not used; only the zip and the monitor are passed on.
        return new ActiveObjectsRestorer(zipFile, progressMonitor);
    }

    static class ActiveObjectsSaver implements Saver
    {
        private final Backup backup;

        public ActiveObjectsSaver(Backup backup)
        {
            this.backup = backup;
        }

        @Override
        public void backup(ZipOutputStream outputStream, ProgressMonitor progressMonitor, Map<String, String> map) throws
                IOException
        {
            final ZipEntry entry = new ZipEntry(ZIP_ENTRY);
            // The entry must be opened before save is called, because save writes straight to the
            // zip stream and its bytes go into whichever entry is current.
            outputStream.putNextEntry(entry);

            backup.save(outputStream, new ProgressMonitorAdaptor(progressMonitor));
        }

        @Override
        public void setBackupItem(BackupItem backupItem)
        {
            // we are not using the other backup items
        }
    }

    static class ActiveObjectsRestorer implements Restorer
    {
        private final ZipFile zip;
        private final ProgressMonitor monitor;

        public ActiveObjectsRestorer(ZipFile zip, ProgressMonitor monitor)
        {
            this.zip = zip;
            this.monitor = monitor;
        }

        /**
         * Order matters here: the current application context is closed and the restore context is
         * built before the beans are looked up, so backup and dbControlFactory come from the
         * restore context, and the database is started before any data is restored. A failed start
         * is rethrown as an IOException that keeps the original cause.
         */
        @Override
        public void restore() throws IOException
        {
            ((FileSystemXmlApplicationContext) SpringContext.getApplicationContext()).close();
            // restart with the restore application context
            new Restore.RestoreApplicationContext();

            Backup backup = SpringContext.getComponent(Backup.class, "backup");
            DBControlFactory dbfactory = SpringContext.getComponent(DBControlFactory.class, "dbControlFactory");
            try
            {
                dbfactory.getCurrentControl().start();
            }
            catch (CruDBException e)
            {
                throw new IOException("Error starting database to restore active objects plugin data: " + e.getMessage(), e);
            }

            // A backup made without this item has no such entry; in that case nothing is restored
            // and no error is raised.
            final ZipEntry entry = zip.getEntry(ZIP_ENTRY);
            if (entry != null)
            {
                final InputStream in = zip.getInputStream(entry);
                // The stream is closed in finally, so it is released even when the restore throws.
                try
                {
                    backup.restore(in, new ProgressMonitorAdaptor(monitor));
                }
                finally
                {
                    in.close();
                }
            }
        }
    }

    /**
     * Bridges the Active Objects backup and restore callbacks to the migration monitor. Begin
     * events and table counts become messages, while the section and table end events are empty
     * and only endBackup and endRestore report completion.
     */
    public static class ProgressMonitorAdaptor implements BackupProgressMonitor, RestoreProgressMonitor
    {
        private final ProgressMonitor delegate;

        public ProgressMonitorAdaptor(ProgressMonitor delegate)
        {
            this.delegate = delegate;
        }

        public void beginBackup()
        {
            delegate.update(new Message("Starting ActiveObjects backup..."));
        }

        public void endBackup()
        {
            delegate.update(new Message("ActiveObjects backup completed!"));
        }

        public void beginDatabaseInformationBackup()
        {
            delegate.update(new Message("* Backing up Database Information"));
        }

        public void beginTableDefinitionsBackup()
        {
            delegate.update(new Message("* Backing up Table Definitions"));
        }

        public void beginTablesBackup()
        {
            delegate.update(new Message("* Backing up Tables"));
        }

        public void beginTableBackup(String s)
        {
            delegate.update(new Message("** Backing up '" + s + "'"));
        }

        public void updateTotalNumberOfTablesToBackup(int i)
        {
            delegate.update(new Message("** Table count: " + i));
        }

        public void endDatabaseInformationBackup()
        {}

        public void endTableDefinitionsBackup()
        {}

        public void endTablesBackup()
        {}

        public void endTableBackup(String s)
        {}


        public void beginRestore()
        {
            delegate.update(new Message("Starting ActiveObjects restore..."));
        }

        public void endRestore()
        {
            delegate.update(new Message("ActiveObjects restore completed!"));
        }

        public void beginDatabaseInformationRestore()
        {
            delegate.update(new Message("* Restoring Database Information"));
        }

        public void beginTableDefinitionsRestore()
        {
            delegate.update(new Message("* Restoring Table Definitions"));
        }

        public void beginTablesRestore()
        {
            delegate.update(new Message("* Restoring Tables"));
        }

        public void beginTableDataRestore(String table)
        {
            delegate.update(new Message("** Restoring data to '" + table + "'"));
        }

        public void beginTableCreationRestore(String table)
        {
            delegate.update(new Message("** Creating table '" + table + "'"));
        }

        public void beginTableRowRestore()
        {
            delegate.update(new Message("* Restoring Table Data"));
        }

        public void endDatabaseInformationRestore()
        {}

        public void endTableDefinitionsRestore()
        {}

        public void endTablesRestore()
        {}

        public void endTableDataRestore(String s)
        {}

        public void endTableCreationRestore(String s)
        {}

        public void endTableRowRestore()
        {}

        public void updateTotalNumberOfTablesToRestore(int i)
        {
            delegate.update(new Message("** Table count: " + i));
        }
    }
}
