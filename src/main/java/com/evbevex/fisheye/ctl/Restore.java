/*
 * Restores a backup zip archive into the instance, or with --list only prints the archive's
 * metadata and item names. run applies the instance override and the common options, then parses
 * the restore options into fields and a params map that is later passed to the config loader and
 * to every item restorer. A real restore takes the instance lock and checks that each requested
 * item is a top-level folder in the archive. It then loads the backup's configuration into the
 * shared root config, starts a Spring context, and builds a restorer for each mandatory or
 * selected item, running them only if all could be built. The lock, the context and the zip are
 * released in nested finally blocks, and run returns 0 on success and 1 on failure.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.AbstractBackupManager;
import com.atlassian.crucible.migration.BackupException;
import com.atlassian.crucible.migration.BackupItem;
import com.atlassian.crucible.migration.NoOpProgressMonitor;
import com.atlassian.crucible.migration.PrintStreamProgressMonitor;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.Restorer;
import com.atlassian.crucible.migration.item.Message;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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

import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Restore extends BaseCommand {
    /**
     * Built once in the static block because the DB type list and the registered backup items are
     * both static.
     */
    private static final String USAGE;


    static {
        final StringBuilder buf = new StringBuilder("Usage: fisheyectl.sh restore -f FILE [OPTIONS] [BACKUP ITEMS]\n" +
                "\n" +
                "Restores a FishEye/Crucible backup instance.\n" +
                "When using an external database, make sure the JDBC driver file is present in\n" +
                "the FISHEYE_INST/lib directory when running restore.\n" +
                "This command supports partial restores (e.g. use --cache to only restore the\n" +
                "caches). When no items are specified, everything is restored.\n" +
                "\n" +
                "OPTIONS:\n" +
                "   -l, --list            list the contents of this backup and exit\n" +
                "   -q, --quiet           suppress output\n" +
                "   -f, --file FILE       restore the backup in FILE (required)\n" +
                "   -h, --help            display this help and exit\n" +
                "   -t, --dbtype          database type [");
        // The dbtype choices are the config names of every DBType, joined with '|'.
        buf.append(StringUtil.join(Lists.transform(Arrays.asList(DBType.values()), new Function<DBType, String>() {
            public String apply(final DBType dbType) {
                return dbType.getConfigEnumName();
            }
        }), "|"));
        buf.append("]\n" +
                "                         (if specified the commandline jdbcurl, driver and driver-source params will be used instead of the backed up ones)\n" +
                "   -j, --jdbcurl         JDBC URL of the SQL database\n" +
                "   -u, --username        JDBC username of the SQL database\n" +
                "   -p, --password        JDBC password of the SQL database\n" +
                "   -d, --driver          optional JDBC driver class of the SQL database\n" +
                "   -s, --driver-source   optional JDBC driver source\n" +
                "                         Either 'bundled' (default, use the bundled driver) or 'user' (use the driver from FISHEYE_INST/lib)\n" +
                "   --no-batch-sql        do not batch SQL inserts (can assist when diagnosing errors)\n" +
                "   --force               overwrite existing database without warning\n" +
                "\n" +
                "BACKUP ITEMS:\n");
        // Mandatory items are always restored, so only optional items get a --NAME option; %-19s
        // pads each name so the descriptions line up.
        for (final Map.Entry<String, BackupItem> item : AbstractBackupManager.items.entrySet()) {
            if (!item.getValue().isMandatory()) {
                buf.append(String.format("   --%-19s restore %s\n",
                        item.getKey(), item.getValue().getDescription()));
            }
        }
        USAGE = buf.toString();
    }

    private boolean quiet = false;
    private String filename = null;
    private boolean list = false;
    /**
     * Empty after parsing means restore everything found in the archive. run replaces it with the
     * checked set or the complete set before any restorer is built.
     */
    private Set<String> includes = new HashSet<String>();

    /**
     * Carries the sql.* overrides, nobatch, force and the archive's file separator to
     * RestoreConfig and to each item's restorer.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    protected int run(final String ... args) {
        final List<String> argsCopy = new LinkedList<String>(Arrays.asList(args));

        if (!overrideFishEyeInst(argsCopy, System.err)) {
            System.err.println(USAGE);
            return 1;
        }

        setupLogging(true);

        // If the common options fail, processArgs is never called; either failure prints the usage
        // and returns 1.
        if (!handleCommonArguments(argsCopy, System.err) || !processArgs(argsCopy)) {
            System.err.println(USAGE);
            return 1;
        }

        try {
            // The filename is non-null here because processArgs succeeds only when -f was given. A
            // missing or unreadable file raises IOException, which the outer catch handles.
            final ZipFile zip = new ZipFile(filename);
            try {
            // Listing only reads the archive, so it returns before the instance lock is taken, and
            // the enclosing finally still closes the zip.
            if (list) {
                return list(zip);
            }

            final InstanceLock lock = InstanceLock.acquireLock();
            // A null lock means another holder has it. Returning here skips the inner try, so no
            // release is attempted.
            if (lock == null) {
                System.err.println("FishEye appears to be running. Shutdown before running restore.");
                return 1;
            }
            FileSystemXmlApplicationContext ctx = null;
            final boolean quiet = this.quiet;
            final ProgressMonitor monitor = quiet ?
                    NoOpProgressMonitor.INSTANCE :
                    new PrintStreamProgressMonitor(System.out);
            try {

                // make sure that all the items are in the zip
                final Collection<String> itemsPresent = getItems(zip);
                // The separator is taken from how the archive names its config entry. It must be
                // in params before RestoreConfig and the restorers read it.
                params.put("restorer.file.separator", (useBackslashSeparator(zip)? "\\" : "/"));
                if (!includes.isEmpty()) {
                    final Set<String> tmp = new HashSet<String>();
                    // Every requested item must be a top-level name in the archive. The first
                    // missing one stops the restore with status 1, and the finally block still
                    // releases the lock.
                    for (final String name : includes) {
                        if (!itemsPresent.contains(name)) {
                            System.err.println("Item not found in backup archive: " + name);
                            return 1;
                        }
                        tmp.add(name);
                    }
                    includes = tmp;
                } else {
                    // add everything since nothing was explicity specified
                    includes = new HashSet<String>(itemsPresent);
                }

                monitor.update(new Message("Starting Spring Context..."));

                final RootConfig rootConfig = AppConfig.getsConfig();

                ConfigDocument configFromBackup = null;
                try {
                    // A FileNotFoundException while reading the backup's configuration is reported
                    // as a missing config.xml.
                    configFromBackup = new RestoreConfig(zip, params, monitor).getConfigFromBackup();
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                    System.err.println(String.format("Restore failed - no config.xml was found in the file backup file specified %s",
                            filename));
                    return 1;
                }

                // The backup's configuration is loaded into the shared root config, and the DB
                // driver is set up from it, before the Spring context is created.
                rootConfig.load(configFromBackup);
                rootConfig.setupDBDriver();

                ctx = new RestoreApplicationContext();

                monitor.update(new Message("Spring Context started"));

                final Collection<Restorer> restorers = new ArrayList<Restorer>();
                boolean fail = false;
                // All registered items are visited, not only those found in the archive: mandatory
                // items always get a restorer and optional ones only when selected. A
                // BackupException is logged as a warning and marks the run as failed, but the loop
                // goes on so every problem gets reported.
                for (final Map.Entry<String, BackupItem> entry : AbstractBackupManager.items.entrySet()) {
                    final String name = entry.getKey();
                    final BackupItem item = entry.getValue();
                    try {
                        if (item.isMandatory() || includes.contains(name)) {
                            restorers.add(item.getRestorer(zip, monitor, params));
                        }
                    } catch (BackupException be) {
                        monitor.update(Message.newWarning(be));
                        fail = true;
                    }
                }

                // An empty restorer list also counts as a failure.
                if (restorers.size() == 0) {
                    fail = true;
                    monitor.update(new Message("Nothing found to restore in file '" + filename + "'"));
                }

                // check for errors before doing anything
                if (!fail) {
                    // Restorers run one after another in the iteration order of the items map. An
                    // IOException from one skips the rest and reaches the outer catch.
                    for (final Restorer r : restorers) {
                        r.restore();
                    }
                    monitor.update(new Message("Backup restored successfully."));
                    return 0;
                }
                return 1;
            } catch (ConfigException ex) {
                monitor.update(Message.newWarning("Invalid configuration file found in zip file"));
                return 1;
            } finally {
                // The context is still null if the restore failed before it was created. The lock
                // is released whether or not the restore succeeded.
                if (ctx != null) {
                    ctx.destroy();
                }
                lock.release();
            }
            } finally {
                zip.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.err.println(String.format(
                    "Restore failed. This may leave your target FISHEYE_INST directory (%s) in an inconsistent state.",
                    AppConfig.getInstanceDir().getAbsolutePath()));
            return 1;
        }
    }

    /**
     * Looks only at the config.xml entry, which may use either separator. A backslash in its name
     * means the archive uses backslashes; for config\config.xml the backslash sits at index 6, so
     * the test is true. An archive without that entry is treated as using '/'.
     */
    private boolean useBackslashSeparator(final ZipFile zip) {
        final Enumeration<? extends ZipEntry> en = zip.entries();
        while (en.hasMoreElements()) {
            final String entry = en.nextElement().getName();
            if ("config/config.xml".equals(entry) || "config\\config.xml".equals(entry)) {
                return (entry.indexOf('\\') > 0);
            }
        }
        return false;
    }

    /**
     * Collects the distinct first components of all entry names, as given by Path.getComponent(0),
     * skipping empty ones and the backup.properties metadata file.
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
     * Without backup.properties the archive is rejected as not being a backup; otherwise each
     * property is printed, followed by the item names.
     */
    private int list(final ZipFile zip) throws IOException {
        final ZipEntry meta = zip.getEntry("backup.properties");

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
        final Restore main = new Restore();
        System.exit(main.run(args));
    }

    /**
     * Consumes args from the front, and each value option takes the next element. A missing value
     * throws IndexOutOfBoundsException, which the catch turns into a rejected argument.
     */
    private boolean processArgs(final List<String> args) {
        boolean exit = false;
        String key = null;
        try {
            while (!exit && args.size() > 0) {
                key = args.remove(0);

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
                } else if ("-s".equals(key) || "--driver-source".equals(key)) {
                    // Driver source and dbtype values are lowercased before being checked against
                    // the config enums, so upper-case input is accepted when its lower-case form
                    // is a valid name.
                    final String driverSource = args.remove(0).toLowerCase();
                    if (DriverSource.Enum.forString(driverSource) == null) {
                        System.err.println("Invalid driver source '" + driverSource + "'.");
                        exit = true;
                    } else {
                        params.put("sql.driversource", driverSource);
                    }
                } else if ("-t".equals(key) || "--dbtype".equals(key)) {
                    final String type = args.remove(0).toLowerCase();
                    // built-in is mapped to the HSQL config name instead of being checked against
                    // the enum.
                    if ("built-in".equalsIgnoreCase(type)) {
                        params.put("sql.dbtype", DBType.HSQL.getConfigEnumName());
                    } else if (DatabaseType.Type.Enum.forString(type) == null) {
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
                    list = true; // process this after all args parsed
                } else if (key.startsWith("--")) {
                    final String name = key.substring("--".length());
                    final BackupItem item = AbstractBackupManager.items.get(name);
                    if (item == null || item.isMandatory()) {
                        exit = true;
                    } else {
                        includes.add(name);
                    }
                } else {
                    exit = true;
                }
            }
        } catch (RuntimeException re) {
            exit = true;
        }

        // Success needs both -f and no rejected option. Without -f and without an error, false is
        // returned with no bad-argument report, and run prints only the usage.
        if (filename != null && !exit) {
            // success
            return true;
        }

        if (exit) {
            // The rejected key is appended to the remaining arguments before they are passed to
            // reportBadArgument.
            if (key != null) {
                args.add(key);
            }
            reportBadArgument(args);
        }
        return false;
    }


    /**
     * A Spring context loaded from WEB-INF/restoreApplicationContext.xml under the web application
     * location, which is passed to Spring as a file URL string.
     */
    public static class RestoreApplicationContext extends FileSystemXmlApplicationContext {
        public RestoreApplicationContext() {
            super(createUrl(new File(AppConfig.getWebAppLocation(), "WEB-INF/restoreApplicationContext.xml")));
        }

        private static String createUrl(final File file) {
            try {
                return file.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                // A MalformedURLException is rethrown as an unchecked IllegalStateException, so
                // the context constructor declares no checked exception.
                throw new IllegalStateException(String.format("file '%s' could not be converted into a valid URL", file.toString()));
            }
        }
    }
}
