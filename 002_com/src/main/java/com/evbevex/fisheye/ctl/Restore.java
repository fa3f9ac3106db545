/*
 * Restores a backup zip archive from the command line. processArgs fills the fields and the params
 * map; run then opens the archive and either lists its metadata or takes the instance lock, works
 * out which items to restore, and loads the archive's config.xml with any database overrides from
 * the command line. It then starts a Spring context, builds a Restorer for each mandatory or
 * selected item and runs them in turn. params is shared state: processArgs fills it, run adds the
 * file separator, getConfigFromBackup reads it, and every restorer receives it.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.AbstractBackupManager;
import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.item.Update;
import com.atlassian.crucible.migration.item.Warning;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeCtl;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Dispatch class for restoring backup
 */
public class Restore extends BaseCommand {
    /**
     * Stops the progress monitor from printing; warnings also go through the monitor and are
     * hidden too, while System.err messages still appear.
     */
    private boolean quiet = false;
    /**
     * Required: processArgs returns false while this is still null.
     */
    private String filename = null;
    /**
     * When set, run prints the archive metadata and returns before any lock is taken.
     */
    private boolean list = false;
    /**
     * Item names taken from --<name> options; run later replaces this with the validated set, or
     * with every item found in the archive when it is empty.
     */
    private Set<String> includes = new HashSet<String>();
    /**
     * Holds the sql.* overrides, the nobatch and force flags and restorer.file.separator; it is
     * handed unchanged to each item's getRestorer.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Built once in the static block, because the item list and database types come from
     * registries rather than fixed text.
     */
    private static final String USAGE;

    static {
        final StringBuilder buf = new StringBuilder();
        buf.append("Usage: fisheyectl.sh restore [OPTIONS] [BACKUP ITEMS]\n\n");
        buf.append("Restores a FishEye/Crucible backup instance.\n");
        buf.append("When using an external database, make sure the JDBC driver file is present in\n");
        buf.append("the FISHEYE_HOME/lib directory when running restore.\n");
        buf.append("This command supports partial restores (e.g. use --cache to only restore the\n");
        buf.append("caches). When no items are specified, everything is restored.\n\n");
        buf.append("OPTIONS:\n");
        buf.append("   -l, --list       list the contents of this backup and exit\n");
        buf.append("   -q, --quiet      suppress output\n");
        buf.append("   -f, --file FILE  restore the backup in FILE (required)\n");
        buf.append("   -h, --help       display this help and exit\n");
        buf.append("   -t, --dbtype     database type [");
        // Lists each DBType's config enum name joined with "|", so the help shows the same strings
        // the -t option is checked against.
        buf.append(StringUtil.join(Lists.transform(Arrays.asList(DBType.values()), new Function<DBType, String>() {
            @Override
            public String apply(final DBType dbType) {
                return dbType.getConfigEnumName();
            }
        }), "|"));
        buf.append("]\n");
        buf.append("                    (uses archive's settings when omitted)\n");
        buf.append("   -j, --jdbcurl    JDBC URL of the SQL database\n");
        buf.append("   -u, --username   JDBC username of the SQL database\n");
        buf.append("   -p, --password   JDBC password of the SQL database\n");
        buf.append("   -d, --driver     optional JDBC driver class of the SQL database\n");
        buf.append("   --no-batch-sql   do not batch SQL inserts (can assist when diagnosing errors)\n");
        buf.append("   --force          overwrite existing database without warning\n");
        buf.append("\nBACKUP ITEMS:\n");

        // Only non-mandatory items are listed, because mandatory ones are always restored and
        // processArgs rejects them as options; %-14s pads each name to 14 characters so the
        // descriptions line up.
        for (Map.Entry<String, BackupItem> item : AbstractBackupManager.items.entrySet()) {
            if (!item.getValue().isMandatory()) {
                buf.append(String.format("   --%-14s restore %s\n", item.getKey(), item.getValue().getDescription()));
            }
        }
        USAGE = buf.toString();
    }

    /**
     * execute the restore command.
     *
     * @return exit code to use to exit, 0 if normal.
     */
    protected int run(String... xargs) {
        setupLogging(true);
        // Copied into a LinkedList because processArgs removes from the head, and the fixed-size
        // list from Arrays.asList would throw on remove.
        final List<String> args = new LinkedList<String>(Arrays.asList(xargs));

        // If either check returns false, the usage text is printed and the exit code is 1.
        if (handleCommonArguments(args, System.err) && processArgs(args)) {
            try {
                final ZipFile zip = new ZipFile(filename);
                try {

                if (list) {
                    return list(zip);
                }

                // Acquire an instance lock. If we lock fails, FE is locked.
                final InstanceLock lock = InstanceLock.acquireLock();
                // A null lock stops the restore with exit code 1; the outer finally still closes
                // the zip.
                if (lock == null) {
                    System.err.println("FishEye appears to be running. Shutdown before running restore.");
                    return 1;
                }


                FileSystemXmlApplicationContext applicationContext = null;
                // Local copy so the anonymous monitor can capture it; it shadows the field on
                // purpose.
                final boolean quiet = Restore.this.quiet;
                ProgressMonitor<Message> monitor = new ProgressMonitor<Message>() {
                    @Override
                    public void update(final Message status) {
                        if (!quiet) {
                            System.out.println(status.getMessage());
                        }
                    }
                };

                try {
                    // Names of the top-level items actually present in the archive, as computed by
                    // getItems.
                    final Collection<String> itemsPresent = getItems(zip);

                    // Guess file separator
                    params.put("restorer.file.separator", useBackslashSeparator(zip) ? "\\" : "/");

                    // Every requested item must exist in the archive; one missing name aborts with
                    // exit code 1 before the Spring context is started.
                    if (!includes.isEmpty()) {
                        final Set<String> tmp = new HashSet<String>();
                        for (final String name : includes) {
                            if (!itemsPresent.contains(name)) {
                                System.err.println("Item not found in backup archive: " + name);
                                return 1;
                            }
                            tmp.add(name);
                        }
                        includes = tmp;
                    } else {
                        includes = new HashSet<String>(itemsPresent);
                    }

                    monitor.update(new Update("Starting Spring Context..."));

                    final RootConfig rootConfig = AppConfig.getsConfig();
                    // A null result means config.xml was absent; the warning has already been sent
                    // through the monitor.
                    final ConfigDocument configFromBackup = getConfigFromBackup(zip, params, monitor);
                    if (configFromBackup == null) {
                        return 1;
                    }

                    // The archive's configuration, with overrides applied, is loaded and the
                    // driver set up before the restore context is created.
                    rootConfig.load(configFromBackup);
                    rootConfig.setupDBDriver(configFromBackup.getConfig());
                    applicationContext = new RestoreApplicationContext();

                    monitor.update(new Update("Spring Context started"));

                    // Lets get the list of all restorable things
                    final Collection<Restorer> restorers = new ArrayList<Restorer>();
                    boolean fail = false;

                    for (final Map.Entry<String, BackupItem> entry : AbstractBackupManager.items.entrySet()) {
                        final String name = entry.getKey();
                        final BackupItem item = entry.getValue();
                        try {
                            if (item.isMandatory() || includes.contains(name)) {
                                restorers.add(item.getRestorer(zip, monitor, params));
                            }
                        } catch (BackupException be) {
                            monitor.update(new Warning(be.getMessage()));
                            fail = true;
                        }
                    }
                    // An empty restorer list also counts as a failure.
                    if (restorers.size() == 0) {
                        fail = true;
                        monitor.update(new Update("Nothing found to restore in file '" + filename + "'"));
                    }

                    // Nothing is restored if any restorer failed to build; restores run in
                    // registry iteration order, and an IOException from one of them goes to the
                    // outer catch.
                    if (!fail) {
                        for (final Restorer r : restorers) {
                            r.restore();
                        }

                        monitor.update(new Update("Backup restored successfully."));
                        return 0;
                    } else {
                        return 1;
                    }
                } catch (ConfigException e) {
                    monitor.update(new Warning("Invalid configuration file found in zip file"));
                    return 1;
                } finally {
                    if (applicationContext != null) {
                        applicationContext.destroy();
                    }
                    lock.release();
                }
                } finally {
                    zip.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.err.println(String.format("Restore failed. This may leave your target FISHEYE_INST directory (%s) in an inconsistent state.",
                        AppConfig.getInstanceDir().getAbsolutePath()));
                return 1;
            }
        } else {
            System.err.println(USAGE);
            return 1;
        }
    }

    /**
     * Finds the first config.xml entry under either separator and returns true only if its name
     * holds a backslash after position 0; for example "config\\config.xml" gives indexOf 6 and so
     * true. Without a config.xml entry it returns false, which selects "/".
     */
    private boolean useBackslashSeparator(final ZipFile zip) {
        final Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            final String entry = en.nextElement().getName();
            if ("config/config.xml".equals(entry) || "config\\config.xml".equals(entry)) {
                return entry.indexOf('\\') > 0;
            }
        }

        return false;
    }

    /**
     * Collects component 0 of each entry name as parsed by Path, skipping empty values and the
     * backup.properties entry; the set removes duplicates from the many entries under the same
     * item.
     */
    private Collection<String> getItems(final ZipFile zip) {
        final Set<String> items = new HashSet<String>();

        final Enumeration<? extends ZipEntry> en = zip.entries();

        while (en.hasMoreElements()) {
            final ZipEntry entry = en.nextElement();
            final String base = new Path(entry.getName()).getComponent(0);
            if (!StringUtil.nullOrEmpty(base) && !"backup.properties".equals(base)) {
                items.add(base);
            }
        }

        return items;
    }

    /**
     * Needs backup.properties to accept the archive; prints each property as "key: value" in the
     * Properties key iteration order, then the item names from getItems.
     */
    private int list(final ZipFile zip) throws IOException {
        ZipEntry meta;
        meta = zip.getEntry("backup.properties");

        if (meta == null) {
            System.err.println("Not a valid " + AppConfig.getProductName() + " backup archive.");
            return 1;
        }

        final Properties props = new Properties();
        props.load(zip.getInputStream(meta));
        for (final Object key : props.keySet()) {
            System.out.println(key.toString() + ": " + props.get(key));
        }
        System.out.println("items: " + StringUtil.join(getItems(zip), ", "));

        return 0;
    }

    public static void main(final String[] args) {
        // The process exit code is run's result: 0 on success, 1 otherwise.
        System.exit(new Restore().run(args));
    }

    /**
     * Consumes arguments from the head, and options with a value take the next argument. It stops
     * at the first unknown argument, invalid dbtype, or unknown or mandatory item name, and
     * returns true only when a file was given and no such error occurred. Example:
     * ["-f","b.zip","--cache"] sets filename to "b.zip" and adds "cache" to includes if cache is a
     * registered non-mandatory item.
     */
    private boolean processArgs(final List<String> args) {
        boolean exit = false;
        try {
            while (!exit && args.size() > 0) {
                final String key = args.remove(0);
                if ("-q".equals(key) || "--quiet".equals(key)) {
                    quiet = true;
                } else if ("-f".equals(key) || "--file".equals(key)) {
                    filename = args.remove(0);
                } else if ("-j".equals(key) || "--jdbcurl".equals(key)) {
                    params.put("sql.jdbcurl", args.remove(0));
                } else if ("-u".equals(key) || "--username".equals(key)) {
                    params.put("sql.username", args.remove(0));
                } else if ("-p".equals(key) || "--password".equals(key)) {
                    params.put("sql.password", args.remove(0));
                } else if ("-d".equals(key) || "--driver".equals(key)) {
                    params.put("sql.driver", args.remove(0));
                } else if ("-t".equals(key) || "--dbtype".equals(key)) {
                    // Lowercased before checking, so the value is stored in lowercase; a
                    // DatabaseType enum name or "built-in" is accepted.
                    final String type = args.remove(0).toLowerCase();
                    if (DatabaseType.Type.Enum.forString(type) == null && !"built-in".equalsIgnoreCase(type)) {
                        System.err.println("Invalid dbtype '" + type + "'.");
                        exit = true;
                    } else {
                        params.put("sql.dbtype", type);
                    }
                } else if ("--no-batch-sql".equals(key)) {
                    params.put("nobatch", "nobatch");
                } else if ("--force".equals(key)) {
                    params.put("force", String.valueOf(true));
                } else if ("-l".equals(key) || "--list".equals(key)) {
                    list = true;
                } else if (key.startsWith("--")) { // get a regular item we may or may not want
                    final String name = key.substring("--".length());
                    final BackupItem item = AbstractBackupManager.items.get(name);
                    if (item == null || item.isMandatory()) {
                        exit = true;
                    } else {
                        includes.add(name);
                    }
                } else {
                    // Positional arguments are not accepted and end parsing with a failure.
                    exit = true;
                }
            }
        } catch (RuntimeException re) {
            // so this is really ulgyness, but the args.remove(0) throws an IndexOutOfBounds
            // exception if there aren't enough arguments. It would make less code to catch
            // this instead of checking if there are enough args before each call to args.remove.
            exit = true;
        }

        // A missing -f, or any parse error, makes run print the usage text.
        if (filename == null || exit) {
            return false;
        }
        return true;
    }

    /**
     * Looks up config/config.xml using the separator stored in properties, or "/" when it is
     * absent, parses it and applies the command-line database overrides. A parse error is rethrown
     * as an IOException with the XmlException as its cause, and the stream is closed either way. A
     * missing entry gives a warning and null.
     */
    private ConfigDocument getConfigFromBackup(final ZipFile zip, final Map<String, String> properties, final ProgressMonitor<Message> monitor) throws IOException {
        final String separator = properties.get("restorer.file.separator");

        ZipEntry entry = zip.getEntry("config" + ((separator != null) ? separator : "/") + "config.xml");
        if (entry != null) {
            final InputStream in = zip.getInputStream(entry);
            try {
                final ConfigDocument config = RootConfig.parseDocument(in, new XmlOptions());
                overrideDatabaseConfig(config, properties);
                return config;
            } catch (XmlException xe) {
                final IOException ioe = new IOException("Cannot parse config file from archive: " + xe.getMessage());
                ioe.initCause(xe);
                throw ioe;
            } finally {
                in.close();
            }
        } else {
            monitor.update(new Warning("config.xml not found in archive."));
            return null;
        }
    }

    /**
     * With a dbtype given, the HSQL name removes the database element, and any other type adds
     * that type's driver jars and replaces the connection with a new one holding only the -j and
     * -d values, so the archive's own URL and driver are dropped. Without -t, -j and -d have no
     * effect. Username and password are then set on whatever database element remains, including
     * the archive's own.
     */
    private void overrideDatabaseConfig(final ConfigDocument config, final Map<String, String> properties) throws IOException {
        if (properties.containsKey("sql.dbtype")) {
            if (DBType.HSQL.getConfigEnumName().equals(properties.get("sql.dbtype"))) {
                if (config.getConfig().isSetDatabase()) {
                    config.getConfig().unsetDatabase();
                }
            } else {
                final DatabaseType.Type.Enum databaseType = DatabaseType.Type.Enum.forString(properties.get("sql.dbtype"));
                DBType.getForDatabaseType(databaseType).addDriverJars(FishEyeCtl.CLASSLOADER, AppConfig.getBundledDriverDir());

                final ConnectionType conn = ConnectionType.Factory.newInstance();
                if (properties.containsKey("sql.jdbcurl")) {
                    conn.setJdbcurl(properties.get("sql.jdbcurl"));
                }
                if (properties.containsKey("sql.driver")) {
                    conn.setDriver(properties.get("sql.driver"));
                }
                if (!config.getConfig().isSetDatabase()) {
                    // A database element is created if the archive has none, so the type and
                    // connection can be set on it.
                    config.getConfig().addNewDatabase();
                }
                config.getConfig().getDatabase().setType(databaseType);
                config.getConfig().getDatabase().setConnection(conn);
            }
        }

        if (config.getConfig().isSetDatabase()) {
            final ConnectionType conn = config.getConfig().getDatabase().getConnection();
            if (properties.containsKey("sql.username")) {
                conn.setUsername(properties.get("sql.username"));
            }
            if (properties.containsKey("sql.password")) {
                conn.setPassword(properties.get("sql.password"));
            }
        }
    }

    /**
     * Spring context built from WEB-INF/restoreApplicationContext.xml under the web app location,
     * passed as a file URL; FileSystemXmlApplicationContext loads it within the constructor, and
     * run destroys it when the restore ends.
     */
    public static class RestoreApplicationContext extends FileSystemXmlApplicationContext {
        public RestoreApplicationContext() {
            super(createUrl(new File(AppConfig.getWebAppLocation(), "WEB-INF/restoreApplicationContext.xml")));
        }

        /**
         * Turns the file into a URL string; MalformedURLException is rethrown unchecked because
         * the call sits inside the super constructor argument, where the checked exception cannot
         * be handled.
         */
        private static String createUrl(final File file) {
            try {
                return file.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(String.format("file '%s' could not be converted into a valid URL", file.toString()));
            }
        }
    }

}
