/*
 * Starts the server from the command line by running one fixed sequence in mainImpl: JVM
 * properties, logging, a single-instance lock, arguments, creating and loading the configuration,
 * upgrades, license messages, then the control service, the web server, the repositories and the
 * scheduler. Every failing step logs its reason and returns 1, and main turns any non-zero code
 * into a JVM exit. The static earlyLog list holds messages written before logging is configured,
 * and sysinfo flushes it. Steps that look up Spring components run only after ws.start and a
 * successful SpringContext.isSetup check.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.upgrade.DefaultUpgradeManager;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.event.ApplicationStartedEventImpl;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.fisheye.web.NetworkLocation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.IndexingOptions;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.web.WebServer;
import com.evbevex.obfuscate.idbn9vw1p._AndOrSpace;
import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.util.MultiException;

/**
 * Every member is static, and setupLogging and handleCommonArguments are called unqualified, so
 * they come from BaseCommand or its ancestors.
 */
public class Run extends BaseCommand{

    /**
     * Supported java versions (a reg exp).
     */
    private static final Pattern SUPPORTED_JVMS = Pattern.compile("1\\.[6|7|8].*");

    /**
     * Description of supported JVMs.
     */
    private static final String SUPPORTED_JVMS_DESCRIPTION = "1.6, 1.7 and 1.8";

    /**
     * During App-Config and logging initialization, we can't log messages to the normal logs. But we
     * do want to know about these messages when it's all set up, so we cache them here until logging is all set up.
     */
    private static final List<String> earlyLog = new LinkedList<String>();


    /**
     * The 'main' entry point, when this command is invoked from the commandline.
     * Exits the JVM with the return code if it is non-zero.
     * @param args command line args as text strings
     */
    public static void main(String[] args) {
        // mainImpl returns its code instead of exiting, so on success main just returns and the
        // JVM is not told to exit.
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }


    /**
     * Returns 0 once every service has started, or 1 at the first step that fails, after logging
     * the reason.
     */
    public static int mainImpl(String[] args) {

        // System properties are set before logging is configured, which is why initJVM records its
        // messages in earlyLog instead of logging them.
        initJVM();
        setupLogging(false);

        // A null lock means another instance holds it; the lock obtained here is later handed to
        // the ShutdownService.
        InstanceLock lock = InstanceLock.acquireLock();
        if ( lock == null) {
            Logs.APP_LOG.error("Another instance of "+ AppConfig.getProductName() + " seems to be running");
            return 1;
        }

        // Arrays.asList returns a fixed-size list, so the arguments are copied into a LinkedList
        // that handleCommonArguments can change.
        List<String> argList = new LinkedList<String>(Arrays.asList(args));
        if (!handleCommonArguments(argList, System.err)) {
            return 1;
        }

        // sysinfo must come after setupLogging so the messages gathered in earlyLog reach the
        // configured log.
        sysinfo();

        NativeLibrarySetup.setup();
        InfinityDbUtil.logLicensingMessage();

        // copy config file to data dir if none
        UpgradeManager upgradeManager = DefaultUpgradeManager.getInstance();
        RootConfig rootConfig = AppConfig.getsConfig();
        // When no configuration file exists, the config.xml from the application home is copied
        // into place; the isFile recheck catches a copy that returned without producing the file.
        if (!AppConfig.getConfigurationFile().isFile()) {
            Logs.APP_LOG.info(String.format("Configuration file not found: %s. Creating default configuration.", AppConfig.getConfigurationFile()));
            File defaultConfig = new File(AppConfig.getAppHome(), "config.xml");
            String msg = "config file from " + defaultConfig.getAbsolutePath() + " to " + AppConfig.getConfigurationFile().getAbsolutePath();
            try {
                FileUtils.copyFile(defaultConfig, AppConfig.getConfigurationFile());
                if (!AppConfig.getConfigurationFile().isFile()) {
                    Logs.APP_LOG.error("Failed to copy " + msg);
                    return 1;
                } else {
                    Logs.APP_LOG.info("Successfully copied " + msg);
                }
            } catch (Exception e) {
                Logs.APP_LOG.error("Failed to copy " + msg, e);
                return 1;
            }
        }

        try {
            // The configuration must load before preUpgradeCheck and upgradeRootConfig, which both
            // work on the loaded configuration; a false preUpgradeCheck aborts startup.
            rootConfig.load(AppConfig.getConfigurationFile());
        } catch (IOException e) {
            Logs.APP_LOG.error("Problem reading config file: " + e.getMessage(), e);
            return 1;
        } catch (ConfigException e) {
            Logs.APP_LOG.error("Problem with config file: " + e.getMessage(), e);
            return 1;
        }
        //handle up-grades that change just the configuration
        if (!upgradeManager.preUpgradeCheck(rootConfig)) {
            return 1;
        }
        upgradeManager.upgradeRootConfig(rootConfig);

        // The server ID is read here so the expiry messages below can quote it.
        String sid = rootConfig.getConfig().getLicense().getSID();
        loadAndLogLicense();

        LicenseInfo license = rootConfig.getLicense();
        // The checks go from most to least severe, grace period expired, then expired, then merely
        // expiring, so at most one of these message groups is logged.
        if (license != null) {
            Logs.APP_LOG.info(  license.getOwnerStatement());
            if (license.isFishEye()) {
                Logs.APP_LOG.debug("FishEye SEN: " + license.getFisheyeLicense().getSupportEntitlementNumber());
            }
            if (license.isCrucible()) {
                Logs.APP_LOG.debug("Crucible SEN: " + license.getCrucibleLicense().getSupportEntitlementNumber());
            }

            if (license.isGracePeriodExpired()) {
                Logs.APP_LOG.info("Your license has been terminated (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                Logs.APP_LOG.info("Please visit http://my.atlassian.com and quote " + sid +
                        " to obtain a valid license.");
            } else if (license.isExpired()) {
                Logs.APP_LOG.info("Your license has expired (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                Logs.APP_LOG.info("Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license.");
            } else if (license.expires()) {
                Logs.APP_LOG.info("Your license expires in " + DateHelper.age(license.getSoftExpiry(), System.currentTimeMillis()));
            }
        }

        try {
            // The error line carries only the exception message, while the full stack trace is
            // logged at info level.
            rootConfig.start();
        } catch (IOException e) {
            Logs.APP_LOG.error("Problem reading config file: " + e.getMessage());
            Logs.APP_LOG.info("IOE", e);
            return 1;
        } catch (ConfigException e) {
            Logs.APP_LOG.error("Problem with config file: " + e.getMessage());
            Logs.APP_LOG.info("CE", e);
            return 1;
        } catch (DbException e) {
            Logs.APP_LOG.error("Problem starting " + AppConfig.getProductName() + ": " + e.getMessage());
            Logs.APP_LOG.info("DBE", e); // demote message to info
            return 1;
        }

        // Data upgrades run only after rootConfig.start has succeeded, whereas configuration-only
        // upgrades ran before it.
        upgradeManager.upgradeRootData(rootConfig);


        // Only when noSlurp is set is each repository handle told to disable its background
        // updater on init; otherwise the handles are left untouched.
        if (AppConfig.noSlurp) {
            RepositoryManager repositoryManager = rootConfig.getRepositoryManager();
            for (RepositoryHandle rep : repositoryManager.getHandles()) {
                rep.setDisableBackgroundUpdaterOnInit(AppConfig.noSlurp);
            }
        }
        String ctlBind = rootConfig.getControlBind();
        ShutdownService controlService;
        try {
            // The control service takes the instance lock here; it is built before the web server
            // but started only after the web server has been attached to it.
            controlService = new ShutdownService(new NetworkLocation(ctlBind),lock);
        } catch (IOException e) {
            Logs.APP_LOG.error("Unknown host error binding control port: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        } catch (IllegalArgumentException e) {
            Logs.APP_LOG.error("Invalid host/port when binding control port: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        }

        // The control service is registered globally before the WebServer is constructed.
        AppConfig.setShutdown(controlService);
        WebServer ws;
        try {
            ws = new WebServer();
        } catch (UnknownHostException e) {
            Logs.APP_LOG.error("Unknown host error binding web port: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        } catch (Exception e) {
            Logs.APP_LOG.error("Could not create webserver: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        }
        AppConfig.setWebServer(ws);
        // Both the global registry and the control service need the web server before either
        // server is started.
        controlService.setWebServer(ws);
        try {
            Logs.APP_LOG.debug("starting control server...");
            // BindException is reported apart so the message names the configured control address,
            // for example when that port is already in use.
            controlService.start();
        } catch (BindException e) {
            Logs.APP_LOG.error("Could not bind control port '" + ctlBind + "' :  " + e.getMessage() );
            return 1;
        } catch (Exception e) {
            Logs.APP_LOG.error("Could not create control server: " + e.getMessage());
            return 1;
        }

        try {
            Logs.APP_LOG.debug("starting server...");
            // A failure here can arrive as a MultiException bundling several causes, which
            // logStartupException logs one by one.
            ws.start();
        } catch (Exception e) {
            Logs.APP_LOG.debug("startup stacktrace", e);
            logStartupException(e);
            return 1;
        }

        //if upon startup the spring context has not been initialised successfully we have to bail out.
        if (!SpringContext.isSetup()) {
            Logs.APP_LOG.debug("The Spring context could not start. Aborting.");
            return 1;
        }

        // check if we have to optimise the indexes: once the Spring context has made the repository
        // handles, before the repositories and the review indexer open their indexes
        if (optimizeIndexesOnStart()) {
            // optimizeIndexesOnStart has already cleared the flag and saved the config, so the
            // flag is used up even if this optimisation run fails.
            OptimizeIndexes optimizeIndexes = new OptimizeIndexes();
            optimizeIndexes.run();
        }

        Logs.APP_LOG.info("Server started on " + ws.getDesc() + " (control port on " + ctlBind +  ")");
        // After the start message, the console shows only warnings and above.
        Logs.setConsoleLevel(Level.WARN);

        printSystemInfo(rootConfig);

        // The review indexer starts before background upgrade tasks and repositories, keeping the
        // order the earlier index comment requires.
        DefaultReviewItemIndexer.doStart();

        upgradeManager.startBackgroundTasks();
        rootConfig.startRepositories(false);

        try
        {
            // Components are looked up by bean name from the Spring context, which is why these
            // lookups come after the isSetup check.
            QuartzManager quartzManager = (QuartzManager) SpringContext.getComponent("quartzManager");
            quartzManager.start();
        }
        catch(Exception e)
        {
            Logs.APP_LOG.error("Could not start quartz schedule: " + e.getMessage(), e);
            return 1;
        }

        EventPublisher eventPublisher = (EventPublisher) SpringContext.getComponent("eventPublisher");
        // Publishing the started event is the last step, so listeners see it only after the
        // scheduler has started.
        eventPublisher.publish(new ApplicationStartedEventImpl());

        return 0;
    }


    /**
     * Logs a welcome banner with the site URL while initial setup is not done, then loads the
     * license; a LicenseException is logged as an error with renewal instructions after setup, but
     * before setup only the server ID is shown and the trace goes to debug.
     */
    private static void loadAndLogLicense() {
        RootConfig rootConfig = AppConfig.getsConfig();
        String sid = rootConfig.getConfig().getLicense().getSID();
        if (!rootConfig.getAdminConfig().haveDoneInitialSetup()) {
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("=======================================================");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("Welcome to " + AppConfig.getDownloadProductName() + "!");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("You need to configure an admin password and enter your");
            Logs.APP_LOG.info("license key. You can do this by accessing FishEye through");
            Logs.APP_LOG.info("a web browser, once the server has started:");
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info(rootConfig.getSiteURL());
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("Refer to the " + AppConfig.getDownloadProductName() + " administration guide");
            Logs.APP_LOG.info("for more information:");
            Logs.APP_LOG.info("");
            if (AppConfig.isFisheyeDownload()) {
                Logs.APP_LOG.info("https://confluence.atlassian.com/display/FISHEYE/Starting+to+use+FishEye");
            } else {
                Logs.APP_LOG.info("https://confluence.atlassian.com/display/CRUCIBLE/Starting+to+use+Crucible");
            }
            Logs.APP_LOG.info("");
            Logs.APP_LOG.info("=======================================================");
            Logs.APP_LOG.info("");
        }

        try {
            rootConfig.loadLicense();
        } catch (LicenseException e) {
            if (rootConfig.getAdminConfig().haveDoneInitialSetup()) {
                Logs.APP_LOG.error(e.getMessage());
                Logs.APP_LOG.error("Please visit http://my.atlassian.com to retrieve an existing");
                Logs.APP_LOG.error("license quote " + sid + " to obtain a new license");
                Logs.APP_LOG.error("or visit http://www.atlassian.com/fisheye/renew to renew ");
                Logs.APP_LOG.error("your license.");
                Logs.APP_LOG.info("Exception loading license", e);
            } else {
                Logs.APP_LOG.info("Your Server ID is " + sid);
                Logs.APP_LOG.debug("Exception loading license", e);
            }
        }
    }

    /**
     * Returns true only when the indexing options carry the optimise-on-next-startup flag; the
     * flag is unset and the configuration saved before returning, so the next start does not
     * optimise again unless the flag is set anew.
     */
    private static boolean optimizeIndexesOnStart() {
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        if (!config.isSetIndexingOptions())
            return false;
        else {
            IndexingOptions indexes = config.getIndexingOptions();
            if (indexes.isSetOptimizeIndexesOnNextStartup()) {
                indexes.unsetOptimizeIndexesOnNextStartup();
                saveConfig();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Public, so the system information block can also be logged outside this startup sequence.
     */
    public static void printSystemInfo(RootConfig rootConfig) {
        SystemInfoMessage sysInfo = new SystemInfoMessage(rootConfig);
        Logs.APP_LOG.info(sysInfo.getMessage());
    }

    /**
     * A failed save is only logged; startup goes on either way.
     */
    private static void saveConfig() {
        try {
            AppConfig.getsConfig().saveConfig();
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not save config", e);
        }
    }

    // recusively explode multi-exceptions to show root causes
    private static void logStartupException(Throwable e) {
        // Nested MultiExceptions are opened recursively, so each leaf cause gets its own error
        // line with its stack trace.
        if (e instanceof MultiException) {
            MultiException me = (MultiException) e;
            for (Object o : me.getThrowables()) {
                Throwable ne = (Throwable) o;
                logStartupException(ne);
            }
        } else {
            Logs.APP_LOG.error("Could not start server: " + e.getMessage(), e);
        }
    }


    /**
     * Applies setLibraryProperties, then loads system.properties from the instance directory into
     * the system properties, replacing any keys already set; errors go to stderr and earlyLog
     * because logging is not yet configured, and the stream is closed in finally whether or not
     * loading failed.
     */
    private static void initJVM() {
        setLibraryProperties();
        File f = new File(AppConfig.getInstanceDir(), "system.properties");
        if (f.isFile()) {
            String msg = "Loading custom system.properties " + f;
            earlyLog.add(msg);
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                System.getProperties().load(in);
            } catch (Exception e) {
                msg = "WARN: problem loading custom system properties " + f + " : " + e.getMessage();
                earlyLog.add(msg);
                System.err.println(msg);
                e.printStackTrace();
            } finally {
                IOHelper.close(in);
            }
        }
    }

    /**
     * Sets process-wide library properties and flags; it is public and runs at the start of
     * initJVM, before these libraries are used.
     */
    public static void setLibraryProperties() {
        // disable EhCache's update checker
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");

        System.setProperty("com.bluecast.xml.ValidatingSAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");

        try {
             // Throwable is caught so that even an Error raised while starting AWT only produces a
             // warning and startup continues.
             Toolkit.getDefaultToolkit();
             GraphicsEnvironment.getLocalGraphicsEnvironment();
        } catch (Throwable e) {
            Logs.APP_LOG.warn("Problem initing graphics environment, images may not render", e);
        }

        // Points Velocity's runtime logging at its null log system.
        Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");

        _Cu.setPoolSize(0);

        // turn off the iDB common subexpression cache
        _AndOrSpace.enableCommonSubexpressionCache(false);
        // rate limit for remote events
        System.setProperty("events.remote.ratelimit.maxTokens", "100");




    }

    private static void sysinfo() {
        Logs.APP_LOG.info("FishEye/Crucible 3.5.2 (20140806120101), Built on 2014-08-06");

        // Entries are logged in the order they were added and the list is then emptied, so they
        // are written only once.
        if (!earlyLog.isEmpty()) {
            for (String msg : earlyLog) {
                Logs.APP_LOG.info("earlier: " + msg);
            }
            earlyLog.clear();
        }

        // maxMemory returns Long.MAX_VALUE when no limit applies, shown as "nolimit"; otherwise
        // integer division gives whole MB, e.g. 1000000000 bytes becomes "maxmem=953MB".
        long maxmem = Runtime.getRuntime().maxMemory();

        Logs.APP_LOG.info(
                "Logging started (" + 
                    System.getProperty("java.vm.vendor", "-") + "|" + 
                    System.getProperty("java.vm.version", "-") + "|" + 
                    System.getProperty("java.home", "-") + "|" + 
                    System.getProperty("os.name", "-") + "|" + 
                    System.getProperty("os.arch", "-") + "|" +
                    System.getProperty("os.version", "-") + "|" +
                    "maxmem=" + (maxmem==Long.MAX_VALUE ? "nolimit" : ((maxmem/(1024L*1024L)) + "MB")) + ")"
        );
        
        String version = System.getProperty("java.version");
        // An unmatched version only logs warnings; startup continues regardless.
        if (!SUPPORTED_JVMS.matcher(version).matches()) {
            Logs.APP_LOG.warn("Unsupported java version detected: " + version);
            Logs.APP_LOG.warn("Currently supported versions: " + SUPPORTED_JVMS_DESCRIPTION);
            Logs.APP_LOG.warn("Running with your current version may be unstable.");
        }

    }

}
