/*
 * Starts the server process and reports what it started. mainImpl applies JVM and library
 * properties, sets up logging, takes an instance lock, handles the common arguments, then loads
 * and upgrades the shared RootConfig and reports the license. It goes on to start the config and
 * database, the control service, the web server, Spring-backed services, the repositories and the
 * Quartz scheduler, and finally logs a system report. The steps must run in this order, and the
 * first failure logs an error and returns 1, which main turns into the process exit code. The
 * static earlyLog list carries messages from initJVM, which runs before logging exists, to
 * sysinfo, which writes them out once logging is ready.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.fisheye.CrucibleBridgeImplementation;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.upgrade.DefaultUpgradeManager;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.modzdetector.Modifications;
import com.atlassian.modzdetector.ModzRegistryException;
import com.atlassian.security.auth.trustedapps.TrustedApplication;
import com.atlassian.security.auth.trustedapps.TrustedApplicationsConfigurationManager;
import com.evbevex.crucible.CrucibleVersionInfo;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.IndexingOptions;
import com.evbevex.fisheye.config1.LdapConfigType;
import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.support.ModzDetectorCache;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.WebServer;
import com.evbevex.fisheye.web.admin.actions.plugins.PluginDataFactory;
import com.evbevex.fisheye.web.util.InetAddrPort;
import com.evbevex.obfuscate.idbmbeb4c._AndOrSpace;
import com.evbevex.obfuscate.idbmbeb4c._Cu;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.BindException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.velocity.app.Velocity;
import org.mortbay.util.MultiException;

/**
 * Every member is static, so the class is used only through main or mainImpl and holds no
 * per-instance state; handleCommonArguments and setupLogging are inherited from BaseCommand.
 */
public class Run extends BaseCommand {
    //crucible only supports 1.6 and 1.7 VMs
    private static final Pattern SUPPORTED_JVMS = Pattern.compile("1\\.[6|7].*");
    /**
     * Human-readable form of SUPPORTED_JVMS, printed beside the detected version when sysinfo's
     * check fails, so it has to be kept in step with the pattern.
     */
    private static final String SUPPORTED_JVMS_DESCRIPTION = "1.6 and 1.7";    
    /**
     * Buffer for messages produced by initJVM before setupLogging has run; sysinfo writes each one
     * to the application log with an "earlier:" prefix and then empties it.
     */
    private static final List<String> earlyLog = new LinkedList<String>();

    
    /**
     * Delegates all the work to mainImpl and treats its int result as an exit status.
     */
    public static void main(String[] args) {
        int rc = mainImpl(args);

        // System.exit is called only on a nonzero code; on 0 main just returns, leaving the
        // services that mainImpl started running.
        if (rc != 0) {
            System.exit(rc);
        }
    }
    
    /**
     * Returns 0 once the whole startup sequence has completed and 1 at the first failing step, so
     * a caller can run a startup without the JVM being terminated.
     */
    public static int mainImpl(String[] args) {

        // Must come first, so that system properties from the instance's system.properties file
        // are in place before logging and the libraries read them; any messages it produces go to
        // earlyLog because logging is not yet set up.
        initJVM();

        setupLogging(false);

        // A null lock means another process already holds it, so startup stops before any
        // arguments or configuration are touched; a held lock is later passed to the
        // ShutdownService.
        InstanceLock lock = InstanceLock.acquireLock();
        if(lock == null) {
            Logs.APP_LOG.error("Another instance of " + AppConfig.getProductName() + " seems to be running");
            return 1;
        }

        // Arrays.asList returns a fixed-size list, so a LinkedList copy is passed to
        // handleCommonArguments, which leaves that method free to change the list.
        List<String> argList = new LinkedList<String>(Arrays.asList(args));

        // Argument problems are written to the System.err stream passed in, and the process then
        // ends with code 1.
        if ( ! handleCommonArguments(argList, System.err)) {
            return 1;
        }

        // Called only after setupLogging, so the messages that initJVM buffered in earlyLog can
        // now reach the application log.
        sysinfo();
        
        NativeLibrarySetup.setup();

        UpgradeManager upgradeManager = DefaultUpgradeManager.getInstance();
        // The shared configuration object from AppConfig; this same instance is loaded, upgraded,
        // started and finally passed to printSystemInfo.
        RootConfig rootConfig = AppConfig.getsConfig();
        // The entire startup runs inside this branch; when the configured path is not a regular
        // file, the else branch logs the path and returns 1.
        if (AppConfig.getConfigurationFile().isFile()) {
            try {
                // Reading failures arrive as IOException and content problems as ConfigException;
                // both log a short message at error level and the full stack trace at info level.
                rootConfig.load(AppConfig.getConfigurationFile());
            } catch (IOException e) {
                Logs.APP_LOG.error("Problem reading config file: " + e.getMessage());
                Logs.APP_LOG.info("IOE", e);
                return 1;
            } catch (ConfigException e) {
                Logs.APP_LOG.error("Problem with config file: " + e.getMessage());
                Logs.APP_LOG.info("CE", e);
                return 1;
            }

            // When preUpgradeCheck returns false, startup stops before any upgrade has run;
            // upgradeRootConfig then changes only the configuration, while the data upgrades wait
            // until after rootConfig.start.
            if (!upgradeManager.preUpgradeCheck(rootConfig)) {
                return 1;
            }

            // Upgrade the root config, not data/db/license/etc. stuff
            upgradeManager.upgradeRootConfig(rootConfig);

            // The server ID is read here, ahead of the license load, so it can be quoted in the
            // expiry messages below.
            String sid = rootConfig.getConfig().getLicense().getSID();
            // Any LicenseException is handled inside loadAndLogLicense, so startup carries on even
            // without a valid license; the null check below skips the report when no license
            // object is present.
            loadAndLogLicense();
            LicenseInfo license = rootConfig.getLicense();
            if (license != null) {
                Logs.CONSOLE.info(license.getOwnerStatement());

                // Both conditions can be true at once, in which case both support entitlement
                // numbers are logged at debug level.
                if (license.isFishEye()) {
                    Logs.APP_LOG.debug("FishEye SEN: " + license.getFisheyeLicense().getSupportEntitlementNumber());
                }
                if (license.isCrucible()) {
                    Logs.APP_LOG.debug("Crucible SEN: " + license.getCrucibleLicense().getSupportEntitlementNumber());
                }
                // Conditions are tested from the most severe down: an expired grace period, then
                // plain expiry, then an upcoming expiry; a license that never expires prints
                // nothing here.
                if (license.isGracePeriodExpired()) {
                    Logs.CONSOLE.info("Your license has been terminated (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                    Logs.CONSOLE.info("Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license.");
                } else if (license.isExpired()) {
                    Logs.CONSOLE.info("Your license has expired (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                    Logs.CONSOLE.info("Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license.");
                } else if (license.expires()) {
                    Logs.CONSOLE.info("Your license expires in " + DateHelper.age(license.getSoftExpiry(), System.currentTimeMillis()));
                }
            }

            // optimizeIndexesOnStart clears its flag and saves the config before returning true,
            // so a requested optimisation runs once, ahead of rootConfig.start.
            if (optimizeIndexesOnStart()) {
                new OptimizeIndexes().run();
            }

            try {
                // Besides the same IOException and ConfigException cases as load, start can throw
                // DbException, which is reported as a general startup failure.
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
                Logs.APP_LOG.info("DBE", e);
                return 1;
            }

            // Any upgrades which depend on the contents of our application data and DB
            upgradeManager.upgradeRootData(rootConfig);

            if (AppConfig.noSlurp) {
                // no slurp will block all repository updaters
                RepositoryManager repositoryManager = rootConfig.getRepositoryManager();
                // The flag is set on each handle before rootConfig.startRepositories runs further
                // down, so the background updaters are already disabled when the repositories
                // initialise.
                for (RepositoryHandle rep : repositoryManager.getHandles()) {
                    rep.setDisableBackgroundUpdaterOnInit(AppConfig.noSlurp);
                }
            }

            // The bind string is parsed by InetAddrPort; an UnknownHostException below means the
            // host part of this value could not be resolved.
            String ctlBind = rootConfig.getControlBind();
            // make the control server
            ShutdownService controlService;
            try {
                // The ShutdownService receives the instance lock, and AppConfig registers it
                // before the web server is created.
                controlService = new ShutdownService(new InetAddrPort(ctlBind), lock);
            } catch (UnknownHostException e) {
                Logs.APP_LOG.error("Unknown host error binding control port: " + e.getMessage());
                Logs.APP_LOG.debug("startup stacktrace", e);
                return 1;
            }
            AppConfig.setShutdown(controlService);

            // make the web server
            WebServer ws;
            try {
                // Construction alone can fail: a bind host that cannot be resolved, or an
                // IOException while the web server is being built, each returning 1.
                ws = new WebServer();
            } catch (UnknownHostException e) {
                Logs.APP_LOG.error("Unknown host error binding web port: " + e.getMessage());
                Logs.APP_LOG.debug("startup stacktrace", e);
                return 1;
            } catch (IOException e) {
                Logs.APP_LOG.error("Could not create webserver: " + e.getMessage());
                Logs.APP_LOG.debug("startup stacktrace", e);
                return 1;
            }
            AppConfig.setWebServer(ws);
            // AppConfig and the control service both hold the same WebServer instance.
            controlService.setWebServer(ws);

            try {
                Logs.CONSOLE.debug("starting control server...");
                // The control server is started before the web server, so a clash on the control
                // port stops startup before the web port is bound.
                controlService.start();
            } catch (BindException e) {
                Logs.APP_LOG.error("Could not bind control port '" + ctlBind + "' :  " + e.getMessage());
                return 1;
            } catch (Exception e) {
                Logs.APP_LOG.error("Could not create control server: " + e.getMessage());
                return 1;
            }

            try {
                Logs.CONSOLE.debug("starting server...");
                // Any failure here, including a MultiException that groups several errors, is
                // passed to logStartupException, which logs each underlying cause.
                ws.start();
                Logs.CONSOLE.info("Server started on " + ws.getDesc() + " (control port on " + ctlBind + ")");
            } catch (Exception e) {
                Logs.APP_LOG.debug("startup stacktrace", e);
                logStartupException(e);
                return 1;
            }

            // The later steps look up Spring components by name, so if the context was not set up
            // by this point startup returns 1; that reason is logged only at debug level.
            if (!SpringContext.isSetup()) {
                Logs.APP_LOG.debug("The Spring context could not start. Aborting.");
                return 1;
            }

          
            //startup the review indexer now that the database is available
            DefaultReviewItemIndexer.doStart();

            //startup the Crucible bridge
            CrucibleBridgeImplementation.initalize();

            //start up the background upgrades
            upgradeManager.startBackgroundTasks();

            // Started after the background upgrade tasks and after the noSlurp flags were applied
            // to each handle.
            rootConfig.startRepositories();

            try {
                // The scheduler is fetched from Spring by bean name; a failure returns 1 after the
                // control and web servers are already running, and main then exits the process.
                QuartzManager quartzManager = (QuartzManager) SpringContext.getComponent("quartzManager");
                quartzManager.start();
            } catch (Exception e) {
                Logs.APP_LOG.error("Could not start quartz schedule: " + e.getMessage(), e);
                return 1;
            }

            // The report comes last, once every service is up; printSystemInfo catches its own
            // exceptions, so it cannot change the return code.
            printSystemInfo(rootConfig);
            return 0;

        } else {
            // Reached when the configuration path is missing or is not a regular file; nothing has
            // been started at this point apart from holding the instance lock.
            String msg = "Configuration path doesn't point to a file: " + AppConfig.getConfigurationFile();
            Logs.APP_LOG.error(msg);
            return 1;
        }
    }

    /**
     * Prints a welcome banner while initial setup is still pending, then loads the license; a
     * LicenseException never leaves this method.
     */
    private static void loadAndLogLicense() {
        RootConfig rootConfig = AppConfig.getsConfig();
        String sid = rootConfig.getConfig().getLicense().getSID();
        if (!rootConfig.getAdminConfig().haveDoneInitialSetup()) {
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("=======================================================");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("Welcome to " + AppConfig.getDownloadProductName() + "!");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("You need to configure an admin password and enter your");
            Logs.CONSOLE.info("license key. You can do this by accessing FishEye through");
            Logs.CONSOLE.info("a web browser, once the server has started:");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info(rootConfig.getSiteURL());
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("Refer to the " + AppConfig.getDownloadProductName() + " administration guide");
            Logs.CONSOLE.info("for more information:");
            Logs.CONSOLE.info("");
            // The administration guide the banner points to is picked by
            // AppConfig.isFisheyeDownload.
            if (AppConfig.isFisheyeDownload()) {
                Logs.CONSOLE.info("https://confluence.atlassian.com/display/FISHEYE/Starting+to+use+FishEye");
            } else {
                Logs.CONSOLE.info("https://confluence.atlassian.com/display/CRUCIBLE/Starting+to+use+Crucible");
            }
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("=======================================================");
            Logs.CONSOLE.info("");
        }

        try {
            rootConfig.loadLicense();
        } catch (LicenseException e) {
            // After initial setup a license failure is logged as an error that quotes the server
            // ID; before setup only the server ID is shown on the console, since no license has
            // been entered yet.
            if (rootConfig.getAdminConfig().haveDoneInitialSetup()) {
                Logs.APP_LOG.error(e.getMessage());
                Logs.APP_LOG.error("Please visit http://my.atlassian.com to retrieve an existing");
                Logs.APP_LOG.error("license quote " + sid + " to obtain a new license");
                Logs.APP_LOG.error("or visit http://www.atlassian.com/fisheye/renew to renew ");
                Logs.APP_LOG.error("your license.");
            } else {
                // no install yet, give them SID
                Logs.CONSOLE.info("Your Server ID is " + sid);
            }
            // The stack trace is logged at info level whichever branch ran above.
            Logs.APP_LOG.info("LE", e);
        }
    }

    /**
     * Returns true only when the optimise-on-next-startup flag is set, and unsets that flag first;
     * if saving fails, saveConfig only logs the error, so the flag stays in the file and the next
     * start optimises again.
     */
    private static boolean optimizeIndexesOnStart() {
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        if (config.isSetIndexingOptions()) {
            IndexingOptions indexes = config.getIndexingOptions();
            if (indexes.isSetOptimizeIndexesOnNextStartup()) {
                // clear it from the config so that we don't do this again
                indexes.unsetOptimizeIndexesOnNextStartup();
                saveConfig();
                return true;
            }
        }
        return false;
    }

    /**
     * Collects a multi-line report in one StringBuilder and logs it in a single info call; an
     * exception at any point appends a short note, and the partial text is still logged.
     */
    public static void printSystemInfo(RootConfig rootConfig) {
        FisheyeVersionInfo feInfo = new FisheyeVersionInfo();
        StringBuilder message = new StringBuilder();
        message.append("--------------------------").append('\n');
        message.append(" System Information").append('\n');
        message.append("--------------------------").append('\n');
        try {
            // Both product checks can be true, giving one version line for each product.
            if (AppConfig.isFishEye()) {
                message.append("FishEye ").append(feInfo.getReleaseNum()).append(" ").append(feInfo.getBuildNumber());
                // The jsp-source note is logged on its own and is not added to the report text.
                if (feInfo.getLicense().isJspSourceEdition()) {
                    Logs.APP_LOG.info("(with jsp source)");
                }
                message.append('\n');
            }

            if (AppConfig.isCrucible()) {
                CrucibleVersionInfo cruInfo = new CrucibleVersionInfo();
                message.append("Crucible ").append(cruInfo.getReleaseNum()).append(" ").append(feInfo.getBuildNumber()).append('\n');
            }
            message.append("FISHEYE_HOME    : ").append(AppConfig.getAppHome().getAbsolutePath()).append('\n');
            message.append("FISHEYE_INST    : ").append(AppConfig.getInstanceDir().getAbsolutePath()).append('\n');

            message.append("Java Version    : ").append(System.getProperty("java.version")).append('\n');
            message.append("Java Vendor     : ").append(System.getProperty("java.vendor")).append('\n');
            message.append("JVM Version     : ").append(System.getProperty("java.vm.specification.version")).append('\n');
            message.append("JVM Vendor      : ").append(System.getProperty("java.vm.specification.vendor")).append('\n');
            message.append("JVM Impl        : ").append(System.getProperty("java.vm.version")).append('\n');

            message.append("Java Runtime    : ").append(System.getProperty("java.runtime.name")).append('\n');
            message.append("Java VM         : ").append(System.getProperty("java.vm.name")).append('\n');

            message.append("Operating System: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append('\n');
            message.append("OS Architecture : ").append(System.getProperty("os.arch")).append('\n');
            message.append("User Timezone   : ").append(System.getProperty("user.timezone")).append('\n');


            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            // When the runtime MXBean is unavailable, the report shows "unknown" rather than the
            // JVM arguments.
            if (runtimeMXBean != null) {
                message.append("JVM input args  : ").append(StringUtil.join(runtimeMXBean.getInputArguments(), " ")).append('\n');
            } else {
                message.append("JVM input args  : ").append("unknown").append('\n');
            }

            // Total and free memory are read one after the other, so the usage figure is only a
            // snapshot taken at that moment.
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            message.append("Total Memory    : ").append(LargeNumberFormatter.formatValue(new DecimalFormat("###"), totalMemory)).append('\n');
            message.append("Free Memory     : ").append(LargeNumberFormatter.formatValue(new DecimalFormat("###"), freeMemory)).append('\n');
            message.append("Memory Usage    : ");
            //avoid dividing by a zero total
            if (totalMemory == 0) {
                // A zero total is reported as 100% instead of dividing by zero.
                message.append("100%");
            } else {
                // A "%" in a DecimalFormat pattern multiplies by 100: with a total of 512 MB and
                // 128 MB free, (512 - 128) / 512 = 0.75, printed as "75%".
                DecimalFormat pcf = new DecimalFormat("###%");
                message.append(pcf.format((float) (totalMemory - freeMemory) / totalMemory));
            }
            message.append('\n');
            message.append("Debug Enabled   : ").append(Logs.DEBUG_LOG.isDebugEnabled()).append('\n');
            message.append("API Enabled     : ").append(rootConfig.isApiEnabled()).append('\n');

            // The sections below print a line only for optional configuration elements that are
            // present, checked through their isSet methods.
            ConfigDocument.Config config = rootConfig.getConfig();
            if (config.isSetSvnConfig()) {
                if (config.getSvnConfig().isSetJar()) {
                    message.append("Subversion Client Jar :").append(config.getSvnConfig().getJar()).append('\n');
                }
                if (config.getSvnConfig().isSetJnilib()) {
                    message.append("Subversion Client Libraries : ").append(config.getSvnConfig().getJnilib()).append('\n');
                }
            }

            if (config.isSetP4Config()) {
                if (config.getP4Config().isSetP4Location()) {
                    message.append("P4 Client Location : ").append(config.getP4Config().getP4Location()).append('\n');
                }
            }

            WebServerType webServer = config.getWebServer();

            if (webServer.isSetSiteUrl()) {
                message.append("Site Url      : ").append(webServer.getSiteUrl()).append('\n');
            }

            if (webServer.isSetContext()) {
                message.append("Web Context   :").append(webServer.getContext()).append('\n');
            }

            if (webServer.isSetHttp()) {
                message.append("Http Bind      :").append(webServer.getHttp().getBind()).append('\n');
                if (webServer.getHttp().isSetContext()) {
                    message.append("Http Context      :").append(webServer.getHttp().getContext()).append('\n');
                }
                if (webServer.getHttp().isSetProxyHost()) {
                    message.append("Site Proxy Host    :").append(webServer.getHttp().getProxyHost()).append('\n');
                }
                if (webServer.getHttp().isSetProxyPort()) {
                    message.append("Site Proxy Port  : ").append(webServer.getHttp().getProxyPort()).append('\n');
                }
                if (webServer.getHttp().isSetProxyScheme()) {
                    message.append("Site Proxy Scheme: ").append(webServer.getHttp().getProxyScheme()).append('\n');
                }
            }
            if (webServer.isSetSsl()) {
                message.append("Https Bind      :").append(webServer.getSsl().getBind()).append('\n');
                if (webServer.isSetContext()) {
                    message.append("Https Context      :").append(webServer.getContext()).append('\n');
                }
                if (webServer.getSsl().isSetProxyInfo()) {
                    if (webServer.getSsl().getProxyInfo().isSetProxyHost()) {
                        message.append("Https Site Proxy Host    :").append(webServer.getSsl().getProxyInfo().getProxyHost()).append('\n');
                    }
                    if (webServer.getSsl().getProxyInfo().isSetProxyPort()) {
                        message.append("Https Site Proxy Port  : ").append(webServer.getSsl().getProxyInfo().getProxyPort()).append('\n');
                    }
                    if (webServer.getSsl().getProxyInfo().isSetProxyScheme()) {
                        message.append("Https Site Proxy Scheme: ").append(webServer.getSsl().getProxyInfo().getProxyScheme()).append('\n');
                    }
                }
            }
            if (webServer.isSetAjp13()) {
                message.append("Ajp13 Bind   : ").append(webServer.getAjp13().getBind());
            }

            // The thread limits print only when the resources element is present, and each min or
            // max value only when it is set.
            if (config.isSetResources()) {
                ResourcesType resourcesType = config.getResources();
                if (resourcesType.isSetIncrementalIndexThreads()) {
                    message.append("Incremental Index Threads: ");
                    if (resourcesType.getIncrementalIndexThreads().isSetMax()) {
                        message.append(resourcesType.getIncrementalIndexThreads().getMax()).append(" (max)\n");
                    }
                    if (resourcesType.getIncrementalIndexThreads().isSetMin()) {
                        message.append(resourcesType.getIncrementalIndexThreads().getMin()).append(" (min)\n");
                    }
                }
                if (resourcesType.isSetInitialIndexThreads()) {
                    message.append("Initial Index Threads: ");
                    if (resourcesType.getInitialIndexThreads().isSetMax()) {
                        message.append(resourcesType.getInitialIndexThreads().getMax()).append(" (max)\n");
                    }
                    if (resourcesType.getInitialIndexThreads().isSetMin()) {
                        message.append(resourcesType.getInitialIndexThreads().getMin()).append(" (min)\n");
                    }
                }
            }

            // Compares installed files against a hash registry; a ModzRegistryException is caught
            // here, so the report continues with the database section.
            final ModzDetectorCache modz = new ModzDetectorCache();
            try {
                message.append("Modified Files:     ");
                final Modifications modifications = modz.getModifications();
                // An empty list prints "None"; otherwise each file gets its own line prefixed with
                // "* ", for example two modified files give two "* " lines.
                if (modifications.modifiedFiles.isEmpty()) {
                    message.append("None");
                }
                for (Object mod : modifications.modifiedFiles) {
                    message.append("\n* ").append(mod.toString());
                }
                message.append("\nRemoved Files:     ");
                if (modifications.removedFiles.isEmpty()) {
                    message.append("None");
                }
                for (Object mod : modifications.removedFiles) {
                    message.append("\n* ").append(mod.toString());
                }
                message.append("\n");
            } catch (ModzRegistryException e) {
                message.append(" problem checking hash registry ").append(e.getMessage()).append('\n');
                Logs.APP_LOG.warn("Problems checking hash registry", e);
            }

            message.append("--------------------------").append('\n');
            message.append("Database Details").append('\n');
            message.append("--------------------------").append('\n');
            // Database details come from the Spring dbControlFactory bean, and the pool limits are
            // the c3p0 minimum and maximum sizes from the Hibernate configuration properties.
            DBControlFactory factory = (DBControlFactory) SpringContext.getComponent("dbControlFactory");
            DatabaseConfig dbConfig = factory.getCurrentControl().getInfo().getConnectionInfo();
            message.append("Database Type         : ").append(dbConfig.getType().getDisplayName()).append('\n');
            message.append("Database Driver       : ").append(dbConfig.getType().getDriver()).append('\n');
            message.append("Database URL          : ").append(dbConfig.getJdbcURL()).append('\n');
            message.append("Database Version      : ").append(factory.getCurrentControl().getInfo().currentVersion()).append('\n');
            message.append("Database Connection Pool (min): ").append(HibernateUtil.getCfg().getProperty("hibernate.c3p0.min_size")).append('\n');
            message.append("Database Connection Pool (max): ").append(HibernateUtil.getCfg().getProperty("hibernate.c3p0.max_size")).append('\n');
            
            message.append("--------------------------").append('\n');
            message.append("External User Management").append('\n');
            // Each configured kind of user management adds its own block, so more than one block
            // can appear; with none configured, only the section header is printed.
            SecurityType securityType = config.getSecurity();
            if (securityType.isSetCrowd()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : Crowd").append('\n');
                // The Crowd properties text is parsed separately for the name and for the server
                // URL.
                message.append("Name           : ").append(
                        PropertiesUtil.loadFromString(securityType.getCrowd().getCrowdProperties()).get("application.name")
                ).append("\n");
                message.append("Version        : ").append("2.4.1").append('\n');
                message.append("Url            : ").append(
                        PropertiesUtil.loadFromString(securityType.getCrowd().getCrowdProperties()).get("crowd.server.url")
                ).append('\n');
                message.append("Auto add users : ").append(securityType.getCrowd().getAutoAdd()).append('\n');
                message.append("SSO Enabled    : ").append(securityType.getCrowd().getSsoEnabled()).append('\n');
                message.append("Synchronise Period: ");
                // The resync period is printed when resync is set; otherwise the report shows the
                // raw resync value instead.
                if (securityType.getCrowd().isSetResync()) {
                    message.append(securityType.getCrowd().getResyncPeriod()).append('\n');
                } else {
                    message.append(securityType.getCrowd().getResync()).append('\n');
                }
            }
            if (securityType.isSetBuiltIn()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : Built-In").append('\n');
                message.append("Signup Enabled : ").append(securityType.getBuiltIn().getSignup().getEnabled()).append('\n');
            }
            if (securityType.isSetLdap()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : LDAP").append('\n');
                LdapConfigType ldapConfigType = securityType.getLdap();
                message.append("URL            : ").append(ldapConfigType.getUrl()).append('\n');
                message.append("Base DN        : ").append(ldapConfigType.getBaseDn()).append('\n');
                message.append("User Filter    : ").append(ldapConfigType.getFilter()).append('\n');
                message.append("UID attribute  : ").append(ldapConfigType.getUidAttr()).append('\n');
                message.append("Email attribute: ").append(ldapConfigType.getEmailAttr()).append('\n');
                message.append("Display name attribute: ").append(ldapConfigType.getDisplaynameAttr()).append('\n');
                message.append("Cache TTL (+ve): ").append(ldapConfigType.getPositiveCacheTtl()).append('\n');
                message.append("Auto add users : ").append(ldapConfigType.getAutoAdd()).append('\n');
                message.append("Initial bind user: ");
                // When no initial bind DN is configured, "not set" is printed in its place.
                if (ldapConfigType.isSetInitialDn()) {
                    message.append(ldapConfigType.getInitialDn());
                } else {
                    message.append("not set");
                }
                message.append('\n');
                message.append("Synchronise Period: ").append(ldapConfigType.getResyncPeriod()).append('\n');
            }
            if (securityType.isSetCustom()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : Custom").append('\n');
                message.append("Classname      : ").append(securityType.getCustom().getClassname()).append('\n');
                message.append("Auto add users : ").append(securityType.getCustom().getAutoAdd()).append('\n');
                message.append("Cache TTL (+ve): ").append(securityType.getCustom().getPositiveCacheTtl()).append('\n');
                message.append("Properties     : ").append(securityType.getCustom().getProperties()).append('\n');
            }
            if (securityType.isSetAjp()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : Ajp").append('\n');
                message.append("Auto add users : ").append(securityType.getAjp().getAutoAdd()).append('\n');
                message.append("Cache TTL (+ve): ").append(securityType.getAjp().getPositiveCacheTtl()).append('\n');
            }
            if (securityType.isSetHostAuth()) {
                message.append("--------------------------").append('\n');
                message.append("Type           : Host Auth").append('\n');
                message.append("Required Group : ").append(securityType.getHostAuth().getRequiredGroup()).append('\n');
                message.append("Domain/Service : ").append(securityType.getHostAuth().getDomain()).append('\n');
                message.append("Auto add users : ").append(securityType.getHostAuth().getAutoAdd()).append('\n');
                message.append("Cache TTL (+ve): ").append(securityType.getHostAuth().getPositiveCacheTtl()).append('\n');
            }

            final PluginDataFactory pdf = (PluginDataFactory) SpringContext.getComponent("pluginDataFactory");
            message.append("--------------------------").append('\n');

            pdf.getPluginData(null, null);
            message.append("Listing installed plugins:").append('\n');
            message.append("--------------------------").append('\n');
            // %60s and the other widths right-align each column by padding with spaces; values
            // longer than their width are printed in full, which pushes the following columns to
            // the right.
            message.append(String.format("  %60s|%20s|%30s|%10s", " Name ", " Version ", " Vendor ", " State ")).append('\n');
            for (PluginDataFactory.PluginData p : pdf.getPluginData(null, null)) {
                message.append(String.format("  %60s|%20s|%30s|%10s", p.getName(), p.getVersion(), p.getVendor(), p.getState())).append('\n');
            }

            message.append("Listing Trusted Applications:").append('\n');
            message.append("--------------------------").append('\n');
            TrustedApplicationsConfigurationManager trustedApplicationsManager =
                    (TrustedApplicationsConfigurationManager)SpringContext.getComponent("trustedApplicationsManager");
            // Each trusted application's ID is printed on its own line.
            for (TrustedApplication app : trustedApplicationsManager.getTrustedApplications()) {
                message.append(app.getID()).append('\n');
            }

            message.append("--------------------------").append('\n');
            message.append("License Details:").append('\n');
            message.append("--------------------------").append('\n');
            LicenseInfo license = rootConfig.getLicense();
            // The server ID shown here comes from FisheyeVersionInfo, not from the license section
            // of the configuration.
            String sid = feInfo.getSid();
            printLicenseInfo(message, license, sid);

            message.append("--------------------------").append('\n');
        } catch (Exception e) {
            Logs.APP_LOG.warn("Problem getting system information", e);
            message.append("\ncould not generate rest of logging\n");
        }
        Logs.APP_LOG.info(message.toString());
    }

    /**
     * The server ID is printed only when it is non-empty, and every other line only when a license
     * object exists; the Crucible license is null whenever the license itself is null.
     */
    private static void printLicenseInfo(StringBuilder message, LicenseInfo license, String sid) {
        ProductLicense cruLicense = (license == null) ? null : license.getCrucibleLicense();

        if ( ! StringUtil.nullOrEmpty(sid)) {
            message.append("Server ID     : ").append(sid).append("\n");
        }

        if (license != null) {
            message.append("Product       : ").append(license.getProductName()).append('\n');

            message.append("License       : ").append(license.getFisheyeLicense().getDescription());
            if (cruLicense != null && cruLicense.getDescription() != null) {
                // The Crucible description is appended only when it differs from the FishEye one,
                // so two identical descriptions appear once on the line.
                if (!cruLicense.getDescription().equals(license.getFisheyeLicense().getDescription())) {
                    message.append(" ").append(cruLicense.getDescription());
                }
            }
            message.append('\n');

            message.append("Licensed To   : ").append(license.getOwnerStatement()).append('\n');

            // The pattern prints the date, the time to the minute and the numeric zone offset, for
            // example a value at UTC shows "+0000".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");

            message.append("Expires       : ");
            try {
                // An expiring license shows its soft expiry date, otherwise the latest allowed
                // build date if there is one, otherwise "Never"; a LicenseException from these
                // getters puts its message where the date would be.
                if (license.expires()) {
                    message.append(format.format(license.getSoftExpiryValue())).append('\n');
                } else if (license.getLatestBuildAllowedValue() != null){
                    message.append(format.format(license.getLatestBuildAllowedValue()));
                } else {
                    message.append("Never");
                }
            } catch (LicenseException e) {
                message.append(e.getMessage());
            }
            message.append('\n');
            //Only want to display the number of users that are licensed if it is _not_ unlimited.
            if (license.getFisheyeLicense() != null && !license.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                // Only a FishEye license with a user limit adds this line.
                message.append("Maximum Number of FishEye Users: ").append(license.getFisheyeLicense().getMaximumNumberOfUsers()).append('\n');
            }
            // The Crucible user limit is handled separately and is likewise skipped when the
            // license allows unlimited users.
            if (cruLicense != null && !cruLicense.isUnlimitedNumberOfUsers()) {
                message.append("Maximum Number of Crucible Users: ").append(cruLicense.getMaximumNumberOfUsers()).append('\n');
            }
        }
    }

    /**
     * An IOException is logged and swallowed, so callers continue even though the file on disk was
     * not updated.
     */
    private static void saveConfig() {
        try {
            AppConfig.getsConfig().saveConfig();
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not save config", e);
        }
    }

    /**
     * Recurses through MultiException children, so nested groups are flattened: a MultiException
     * holding two bind failures logs two separate "Could not start server" lines.
     */
    private static void logStartupException(Throwable e) {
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
     * Initialises the system properties we want.
     */
    private static void initJVM() {
        // Set up properties for all libraries
        setLibraryProperties();

        // Allow custom sys props to be provided in the instance
        File f = new File(AppConfig.getInstanceDir(), "system.properties");
        // Properties.load overwrites keys that already exist, and this file is read after
        // setLibraryProperties, so custom entries override the library settings made there.
        if (f.isFile()) {
            earlyLog.add("Loading custom system.properties " + f);
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                System.getProperties().load(in);
            } catch (Exception e) {
                String msg = "WARN: problem loading custom system properties " + f + " : " + e.getMessage();
                earlyLog.add(msg);
                System.err.println(msg);
                e.printStackTrace();
            } finally {
                // The stream is closed in the finally block whether or not the load succeeded.
                IOHelper.close(in);
            }
        }

    }

    /**
     * Sets process-wide system properties for ehcache and the SAX parser factory, initialises AWT
     * and switches off Velocity's own logging.
     */
    public static void setLibraryProperties() {
        //don't check for ehcache updates
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
        System.setProperty("com.bluecast.xml.ValidatingSAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");

        // Make sure the toolkit and graphics environment is inited
        try {
            // Touching the toolkit and the local graphics environment forces their initialisation
            // now; Throwable is caught so that a failure there costs only a warning and does not
            // stop startup.
            Toolkit.getDefaultToolkit();
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        } catch (Throwable e) {
            Logs.APP_LOG.warn("Problem initing graphics environment, images may not render", e);
        }

        // set velocity to not log
        Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");

        // minimise threads started by anarres
        _Cu.setPoolSize(0);
        _AndOrSpace.enableCommonSubexpressionCache(false);
    }

    /**
     * Prints the startup banner, writes out and empties earlyLog, logs a one-line summary of the
     * VM and OS, and warns when the Java version does not match SUPPORTED_JVMS.
     */
    private static void sysinfo() {
        Logs.CONSOLE.info("FishEye/Crucible 2.8.2 (20121005010724), Built on 2012-10-05");

        if (!earlyLog.isEmpty()) {
            for (String msg : earlyLog) {
                Logs.APP_LOG.info("earlier: " + msg);
            }
            // Clearing the list keeps a second call from logging the same messages again.
            earlyLog.clear();
        }

        // simple debug stmt to track VM + OS related failures
        long maxmem = Runtime.getRuntime().maxMemory();
        // A property that is missing is printed as "-"; maxMemory equal to Long.MAX_VALUE means no
        // limit, otherwise integer division gives whole megabytes, so 1073741824 bytes becomes
        // "1024MB".
        Logs.DEBUG_LOG.info(
                new StringBuilder()
                        .append("Logging started (")
                        .append(System.getProperty("java.vm.vendor", "-"))
                        .append("|")
                        .append(System.getProperty("java.vm.version", "-"))
                        .append("|")
                        .append(System.getProperty("java.home", "-"))
                        .append("|")
                        .append(System.getProperty("os.name", "-"))
                        .append("|")
                        .append(System.getProperty("os.arch", "-"))
                        .append("|")
                        .append(System.getProperty("os.version", "-"))
                        .append("|")
                        .append("maxmem=")
                        .append(maxmem == Long.MAX_VALUE ? "nolimit" : maxmem / 1024 / 1024 + "MB")
                        .append(")")
                        .toString());
        final String version = System.getProperty("java.version");
        // matches() has to cover the whole version string: "1.7.0_45" passes while "1.8.0" does
        // not; a mismatch only produces debug-log warnings and startup continues.
        if (!SUPPORTED_JVMS.matcher(version).matches()) {
            Logs.DEBUG_LOG.warn("Unsupported java version detected: " + version);
            Logs.DEBUG_LOG.warn("Currently supported versions: " + SUPPORTED_JVMS_DESCRIPTION);
            Logs.DEBUG_LOG.warn("Running with your current version may be unstable.");
        }
    }

}
