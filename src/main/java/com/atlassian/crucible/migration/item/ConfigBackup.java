/*
 * Backs up and restores the single configuration file as a mandatory backup item that is selected
 * by default. Saving copies the file from AppConfig.getConfigurationFile into the archive as
 * config.xml. Restoring extracts that entry into the instance directory. When the restore
 * properties carry sql.dbtype, it then rewrites the file's database section: a built-in type
 * removes the section, and any other type replaces it with a connection built from the sql.*
 * properties.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.Saver;
import com.atlassian.crucible.migration.SaverFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;

import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Save a backup of the root configuration values.
 */
public class ConfigBackup extends FileBackupItem
{
    /**
     * Stores the live configuration file under a fixed archive name, so the restore can find it
     * whatever the source file is called.
     */
    private static class SaverImpl extends FileSaver
    {
        @Override
        public void backup(ZipOutputStream zos, ProgressMonitor monitor, Map<String, String> properties) throws IOException
        {
            addPath(new File(CONFIG_FILE), AppConfig.getConfigurationFile(), zos, monitor);
        }
    }

    /**
     * Used both as the archive entry name and as the file name written into the instance directory
     * on restore.
     */
    private static final String CONFIG_FILE = "config.xml";

    /**
     * SaverFactory builds SaverImpl through the Spring bean factory, with this item passed along.
     */
    public Saver getSaver(AutowireCapableBeanFactory beanFactory)
    {
        return SaverFactory.create(beanFactory, SaverImpl.class, this);
    }

    public String getName()
    {
        return "config";
    }

    public String getDescription()
    {
        return "all configuration information";
    }

    /**
     * Mandatory and selected by default; the two flags below mark the item as applying to both
     * products.
     */
    public boolean isMandatory()
    {
        return true;
    }

    public boolean isDefault()
    {
        return true;
    }

    public boolean isCrucible()
    {
        return true;
    }

    public boolean isFishEye()
    {
        return true;
    }

    public Restorer getRestorer(final ZipFile zip, final ProgressMonitor monitor, final Map<String,String> properties) throws BackupException
    {
        return new Restorer()
        {
            public void restore() throws IOException
            {
                // Points at the place where extractPath writes the entry, so whether the file
                // exists afterwards shows whether the archive held a config.
                final File configFile = new File(AppConfig.getInstanceDir(), CONFIG_FILE);

                extractPath(CONFIG_FILE, AppConfig.getInstanceDir(), zip, monitor);

                final String type;
                // Leaves the extracted file untouched when the archive had no config entry or no
                // database type was requested; the assignment inside the condition runs only if
                // the file exists.
                if (!configFile.exists() || (type = properties.get("sql.dbtype")) == null)
                {
                    return;
                }

                try
                {
                    ConfigDocument doc = RootConfig.parseDocument(configFile, new XmlOptions());

                    // The comparison ignores case, so "Built-In" also removes the database
                    // element.
                    if ("built-in".equalsIgnoreCase(type))
                    {
                        if (doc.getConfig().isSetDatabase())
                            doc.getConfig().unsetDatabase();
                    }
                    else
                    {
                        // jdbcurl is set from the property even when that property is absent and
                        // yields null; driver, username and password are set only when their keys
                        // exist.
                        ConnectionType conn = ConnectionType.Factory.newInstance();
                        conn.setJdbcurl(properties.get("sql.jdbcurl"));

                        if (properties.containsKey("sql.driver"))
                            conn.setDriver(properties.get("sql.driver"));

                        if (properties.containsKey("sql.username"))
                            conn.setUsername(properties.get("sql.username"));

                        if (properties.containsKey("sql.password"))
                            conn.setPassword(properties.get("sql.password"));

                        // Creates the database element if it is missing, then sets the type parsed
                        // from the property and replaces any earlier connection.
                        if (!doc.getConfig().isSetDatabase())
                            doc.getConfig().addNewDatabase();

                        doc.getConfig().getDatabase().setType(DatabaseType.Type.Enum.forString(type));
                        doc.getConfig().getDatabase().setConnection(conn);
                    }

                    XmlOptions opts = new XmlOptions();
                    // Saves with the namespace prefixes given by
                    // RootConfig.makeExplicitNamespaces, so the rewritten file uses those
                    // prefixes.
                    opts.setSaveImplicitNamespaces(com.evbevex.fisheye.config.RootConfig.makeExplicitNamespaces());
                    doc.save(configFile, opts);

                    monitor.update(new Update(
                            String.format("Merged database configuration into %s",
                            configFile.getPath())));
                }
                catch (XmlException xe)
                {
                    monitor.update(new Update(
                            String.format("Could not merge database configuration into %s. File unreadable: %s",
                            configFile.getPath(), xe.getMessage())));
                }

            }
        };
    }

}
