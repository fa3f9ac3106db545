/*
 * Reads the configuration document out of a backup archive and, when the restore names a database
 * type, rewrites its database section before returning it. Without "sql.dbtype" the archived
 * settings come back untouched. With "built-in" the database section is removed. Any other type
 * gets a new connection built from the given parameters, and the monitor is told which type is
 * used.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.item.Message;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * The configuration held in a backup archive, with the database settings given for the restore
 * ("sql.dbtype", "sql.jdbcurl", "sql.driver", "sql.driversource", "sql.username", "sql.password")
 * put in place of the archived ones.
 */
public class RestoreConfig {

    private final ZipFile zip;
    private final Map<String, String> params;
    private final ProgressMonitor monitor;

    public RestoreConfig(ZipFile zip, Map<String, String> params, ProgressMonitor monitor) {
        this.zip = zip;
        this.params = params;
        this.monitor = monitor;
    }

    /**
     * @throws FileNotFoundException when the archive holds no configuration
     */
    public ConfigDocument getConfigFromBackup() throws IOException {
        // Both separators are tried, so the entry is found whichever form the archive stores its
        // path in.
        ZipEntry entry = zip.getEntry("config/config.xml");
        if (entry == null) {
            entry = zip.getEntry("config\\config.xml");
        }
        if (entry == null) {
            throw new FileNotFoundException("config/config.xml");
        }
        final ConfigDocument doc;
        // The stream is closed in the finally block, so it is released even when parsing fails.
        final InputStream in = zip.getInputStream(entry);
        try {
            doc = RootConfig.parseDocument(in, new XmlOptions());
        } catch (XmlException e) {
            // Parse errors are wrapped as IOException, so callers handle a single exception type
            // for unreadable archives.
            throw new IOException("The configuration in the backup cannot be read: " + e.getMessage(), e);
        } finally {
            in.close();
        }

        // Without a database type, the archived database settings are kept as they are.
        final String type = params.get("sql.dbtype");
        if (type != null) {
            final ConfigDocument.Config config = doc.getConfig();
            // The type is matched case-insensitively, so "Built-In" also removes the database
            // section.
            if ("built-in".equalsIgnoreCase(type)) {
                if (config.isSetDatabase()) {
                    config.unsetDatabase();
                }
            } else {
                // A fresh connection replaces the archived one as a whole, so any archived driver,
                // user name or password not given again is dropped.
                final ConnectionType connection = ConnectionType.Factory.newInstance();
                connection.setJdbcurl(params.get("sql.jdbcurl"));
                if (params.containsKey("sql.driver")) {
                    connection.setDriver(params.get("sql.driver"));
                }
                if (params.containsKey("sql.driversource")) {
                    connection.setDriverSource(DriverSource.Enum.forString(params.get("sql.driversource")));
                }
                if (params.containsKey("sql.username")) {
                    connection.setUsername(params.get("sql.username"));
                }
                if (params.containsKey("sql.password")) {
                    connection.setPassword(params.get("sql.password"));
                }
                // A database element is created only when absent, so an existing element is
                // updated in place.
                if (!config.isSetDatabase()) {
                    config.addNewDatabase();
                }
                config.getDatabase().setType(DatabaseType.Type.Enum.forString(type));
                config.getDatabase().setConnection(connection);
            }
            // The monitor hears of the override only when a database type was given.
            monitor.update(new Message("Using the database given for the restore (" + type + ")"));
        }
        return doc;
    }
}
