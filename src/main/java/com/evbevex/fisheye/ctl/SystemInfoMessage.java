/*
 * Builds a plain-text diagnostics report by appending labelled lines to one StringBuilder.
 * getMessage clears the buffer and then runs the section builders in a fixed order. Each section
 * writes a header and then name/value lines through println and printField, and every line ends
 * with the platform line separator. Values come from the root configuration, components looked up
 * in the Spring context, JVM system properties and runtime beans. An exception in any section
 * stops the remaining sections, and a short notice is appended, so callers still get a partial
 * report.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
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
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LdapConfigType;
import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.support.ModzDetectorCache;
import com.evbevex.fisheye.support.SystemResourceMonitor;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.plugins.PluginDataFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class SystemInfoMessage {

    /**
     * Read once in the constructor, so every line of the report ends with the platform's
     * separator, for example "\r\n" on Windows.
     */
    private final String lineSeparator;
    /**
     * Shared by every section and reused across calls; getMessage resets it first, so two
     * concurrent calls on one instance would write into the same buffer.
     */
    private final StringBuilder message;
    private final RootConfig rootConfig;

    /**
     * Created once and used twice: for the server ID in the license section and for release and
     * build numbers in the version lines.
     */
    private final FisheyeVersionInfo feInfo;
    private final ConfigDocument.Config config;

    /**
     * The config reference is taken here, while the site URL and license are read from rootConfig
     * only when the report is built.
     */
    public SystemInfoMessage(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
        this.config = rootConfig.getConfig();
        this.feInfo = new FisheyeVersionInfo();

        this.lineSeparator = System.getProperty("line.separator");
        this.message = new StringBuilder();
    }

    private void println(String line) {
        message.append(line).append(lineSeparator);
    }

    private void println() {
        message.append(lineSeparator);
    }

    /**
     * The label carries its own padding and colon and the value is appended with no space, so
     * labels that end without a space print values flush against the colon; a null String value
     * prints as "null".
     */
    private void printField(String name, String value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, boolean value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, int value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printField(String name, BigInteger value) {
        message.append(name).append(value).append(lineSeparator);
    }

    private void printSeparator() {
        println("--------------------------");
    }

    /**
     * A section always starts with a blank line, then the name framed by two dashed lines.
     */
    private void printSectionHeader(String sectionName) {
        println();
        printSeparator();
        println(sectionName);
        printSeparator();
    }

    /**
     * Construct and return a system information message.
     *
     * @return the system info message.
     */
    public String getMessage() {
        //clear the message
        message.setLength(0);
        //fill it with info
        try {
            // Order matters because one try covers all sections: if the database lookup throws,
            // for example, the security, plugin, trusted application, license and connection
            // sections are all missing from the result.
            addSystemInformation();
            addWebServerSetup();
            addModzInfo();
            addDatabaseConfig();
            addSecurityInfo();
            addPluginInfo();
            addTrustedApps();
            addLicenseDetails();
            addConnectionDetails();
        } catch (Exception e) {
            // don't let any errors in this method bubble up.
            Logs.APP_LOG.warn("Problem getting system information", e);
            // Appended after whatever was already written, so the report keeps every complete line
            // from the sections that ran before the failure.
            println();
            println("Could not generate rest of system information");
        }

        return message.toString();
    }

    /**
     * Has no try of its own, so a failure in any step here, such as a missing Spring bean, skips
     * every later section of the report.
     */
    private void addSystemInformation() {
        printSectionHeader("System Information");
        addVersionInfo();
        addEnvironment();
        addInputArgs();
        addMemoryInfo();
        addFileDescriptorInfo();
        addDebugState();
        addSvnLibraryInfo();
        addP4ClientInfo();
        addServerThreadConfig();
    }

    /**
     * Placed last, so the site URL appears only when every earlier section finished without
     * throwing.
     */
    private void addConnectionDetails() {
        printSectionHeader("Connection Details");
        printField("Site URL      : ", rootConfig.getSiteURL());
    }

    /**
     * The server ID prints whenever it is non-empty, even with no license; every other field needs
     * a license, and the section always ends with a blank line.
     */
    private void addLicenseDetails() {
        printSectionHeader("License Details:");

        final LicenseInfo license = rootConfig.getLicense();
        String sid = feInfo.getSid();
        // Stays null when no license is configured, which the later user-limit check relies on.
        ProductLicense cruLicense = (license == null ? null : license.getCrucibleLicense());
        if (!StringUtil.nullOrEmpty(sid)) {
            printField("Server ID     : ", sid);
        }
        if (license != null) {


            printField("Product       : ", license.getProductName());
            StringBuilder licenseDescription = new StringBuilder();
            licenseDescription.append(license.getFisheyeLicense().getDescription());
            // The second description is added only when it is present and differs: "A" and "A"
            // print once as "A", while "A" and "B" print as "A B".
            if (cruLicense != null && cruLicense.getDescription() != null && !cruLicense.getDescription().equals(license.getFisheyeLicense().getDescription())) {
                licenseDescription.append(" ").append(cruLicense.getDescription());
            }
            printField("License       : ", licenseDescription.toString());

            printField("Licensed To   : ", license.getOwnerStatement());

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");

            // Picks one expiry line: the soft expiry date if the license expires, else the latest
            // allowed build date, else "Never"; a LicenseException from these getters prints its
            // message in place of a date.
            try {
                if (license.expires()) {
                    printField("Expires       : ", format.format(license.getSoftExpiryValue()));
                } else if (license.getLatestBuildAllowedValue() != null) {
                    printField("Expires       : ", format.format(license.getLatestBuildAllowedValue()));
                } else {
                    println("Expires       : Never");
                }
            } catch (LicenseException e) {
                printField("Expires       : ", e.getMessage());
            }

            // A user limit is printed only for licenses that are not unlimited, so unlimited
            // licenses add no line.
            if (license.getFisheyeLicense() != null && !license.getFisheyeLicense().isUnlimitedNumberOfUsers()) {
                printField("Maximum Number of FishEye Users: ", license.getFisheyeLicense().getMaximumNumberOfUsers());
            }
            if (cruLicense != null && !cruLicense.isUnlimitedNumberOfUsers()) {
                printField("Maximum Number of Crucible Users: ", cruLicense.getMaximumNumberOfUsers());
            }

        }
        println();
    }

    private void addTrustedApps() {

        printSectionHeader("Trusted Applications:");
        // The manager is looked up by bean name each time the report is built; each trusted
        // application is listed by its ID alone, one per line.
        TrustedApplicationsConfigurationManager trustedApplicationsManager = (TrustedApplicationsConfigurationManager) SpringContext.getComponent("trustedApplicationsManager");
        Iterable<TrustedApplication> trustedApplicationsIter = trustedApplicationsManager.getTrustedApplications();
        for (TrustedApplication app : trustedApplicationsIter) {
            println(app.getID());
        }
    }


    private void addPluginInfo() {
        printSectionHeader("Installed Plugins");
        PluginDataFactory pdf = (PluginDataFactory) SpringContext.getComponent("pluginDataFactory");
        pdf.getPluginData(null, null);

        // Each %Ns pads on the left, so columns of 60, 20, 30 and 10 characters are right-aligned;
        // longer values are not cut and push the following columns to the right.
        println(String.format("  %60s|%20s|%30s|%10s", " Name ", " Version ", " Vendor ", " State "));

        for (PluginDataFactory.PluginData p : pdf.getPluginData(null, null)) {
            println(String.format("  %60s|%20s|%30s|%10s", p.getName(), p.getVersion(), p.getVendor(), p.getState()));
        }
    }

    /**
     * Prints one block per configured user-management type in a fixed order; separatorRequired
     * records whether an earlier block was printed, so "---" goes between blocks and never before
     * the first one.
     */
    private void addSecurityInfo() {
        printSectionHeader("External User Management");
        boolean separatorRequired = false;
        SecurityType securityType = config.getSecurity();

        if (securityType.isSetCrowd()) {
            separatorRequired = true;
            printField("Type           : ", "Crowd");
            // The stored properties text is parsed separately for each key read, once for the
            // application name and again for the server URL.
            printField("Name           : ", PropertiesUtil.loadFromString(securityType.getCrowd().getCrowdProperties()).get("application.name").toString());
            printField("Version        : ", "2.6.2");
            printField("Url            : ", PropertiesUtil.loadFromString(securityType.getCrowd().getCrowdProperties()).get("crowd.server.url").toString());
            printField("Auto add users : ", securityType.getCrowd().getAutoAdd());
            printField("SSO Enabled    : ", securityType.getCrowd().getSsoEnabled());
            // When the resync element is set its period is printed; otherwise the line shows the
            // plain resync value instead.
            if (securityType.getCrowd().isSetResync()) {
                printField("Synchronise Period: ", securityType.getCrowd().getResyncPeriod());
            } else {
                printField("Synchronise Period: ", securityType.getCrowd().getResync());
            }
        }

        if (securityType.isSetBuiltIn()) {
            if (separatorRequired)
                println("---");
            separatorRequired = true;
            printField("Type           : ", "Built-In");
            printField("Signup Enabled : ", securityType.getBuiltIn().getSignup().getEnabled());
        }

        if (securityType.isSetLdap()) {
            if (separatorRequired)
                println("---");
            separatorRequired = true;
            printField("Type           : ", "LDAP");
            LdapConfigType ldapConfigType = securityType.getLdap();

            printField("URL            : ", ldapConfigType.getUrl());
            printField("Base DN        : ", ldapConfigType.getBaseDn());
            printField("User Filter    : ", ldapConfigType.getFilter());
            printField("UID attribute  : ", ldapConfigType.getUidAttr());
            printField("Email attribute: ", ldapConfigType.getEmailAttr());
            printField("Display name attribute: ", ldapConfigType.getDisplaynameAttr());
            printField("Server read timeout: ", ldapConfigType.getServerTimeout());
            printField("Cache TTL (+ve): ", ldapConfigType.getPositiveCacheTtl());
            printField("Auto add users : ", ldapConfigType.getAutoAdd());
            // An absent initial bind DN prints "not set" instead of an empty or null value.
            if (ldapConfigType.isSetInitialDn())
                printField("Initial bind user: ", ldapConfigType.getInitialDn());
            else
                printField("Initial bind user: ", "not set");
            printField("Synchronise Period: ", ldapConfigType.getResyncPeriod());
        }

        if (securityType.isSetCustom()) {
            if (separatorRequired)
                println("---");
            separatorRequired = true;

            printField("Type           : ", "Custom");
            printField("Classname      : ", securityType.getCustom().getClassname());
            printField("Auto add users : ", securityType.getCustom().getAutoAdd());
            printField("Cache TTL (+ve): ", securityType.getCustom().getPositiveCacheTtl());
            printField("Properties     : ", securityType.getCustom().getProperties());
        }

        if (securityType.isSetAjp()) {
            if (separatorRequired)
                println("---");
            separatorRequired = true;
            printField("Type           : ", "Ajp");
            printField("Auto add users : ", securityType.getAjp().getAutoAdd());
            printField("Cache TTL (+ve): ", securityType.getAjp().getPositiveCacheTtl());
        }

        if (securityType.isSetHostAuth()) {
            if (separatorRequired)
                println("---");
            printField("Type           : ", "Host Auth");
            printField("Required Group : ", securityType.getHostAuth().getRequiredGroup());
            printField("Domain/Service : ", securityType.getHostAuth().getDomain());
            printField("Auto add users : ", securityType.getHostAuth().getAutoAdd());
            printField("Cache TTL (+ve): ", securityType.getHostAuth().getPositiveCacheTtl());
        }

    }

    private void addDatabaseConfig() {
        printSectionHeader("Database Details");

        // Connection details and the schema version both come from the factory's current control;
        // the version is printed as a plain integer.
        DBControlFactory factory = (DBControlFactory) SpringContext.getComponent("dbControlFactory");
        DatabaseConfig dbConfig = factory.getCurrentControl().getInfo().getConnectionInfo();

        printField("Database Type         : ", dbConfig.getType().getDisplayName());
        printField("Database Driver       : ", dbConfig.getType().getDriver());
        printField("Database URL          : ", dbConfig.getJdbcURL());
        printField("Database Version      : ", Integer.toString(factory.getCurrentControl().getInfo().currentVersion().intValue()));
        // Pool sizes are read as raw configuration properties; if a key is absent and getProperty
        // yields null, the line reads "null".
        printField("Database Connection Pool partitions count:      ", HibernateUtil.getCfg().getProperty("bonecp.partitionCount"));
        printField("Database Connection Pool (min per partition):   ", HibernateUtil.getCfg().getProperty("bonecp.minConnectionsPerPartition"));
        printField("Database Connection Pool (max per partition):   ", HibernateUtil.getCfg().getProperty("bonecp.maxConnectionsPerPartition"));

    }

    private void addModzInfo() {
        printSectionHeader("Installation State");

        // A new cache is created on every call; the modified and removed lists are each printed as
        // "* " bullet lines, or as "None" when empty.
        ModzDetectorCache modz = new ModzDetectorCache();

        try {
            Modifications modifications = modz.getModifications();
            if (modifications.modifiedFiles.isEmpty())
                printField("Modified Files:     ", "None");
            else {
                println("Modified Files:     ");
                for (Object mod : modifications.modifiedFiles) {
                    println("* " + mod.toString());
                }
            }
            if (modifications.removedFiles.isEmpty())
                printField("Removed Files:     ", "None");
            else {
                println("Removed Files:     ");
                for (Object mod : modifications.removedFiles) {
                    println("* " + mod.toString());
                }
            }
        } catch (ModzRegistryException e) {
            printField("Problem checking hash registry ", e.getMessage());
            Logs.APP_LOG.warn("Problems checking hash registry", e);
        }

    }

    /**
     * Thread limits print only when the resources element and the matching element are both set;
     * max comes before min, for example "Initial Index Threads: 4 (max)".
     */
    private void addServerThreadConfig() {
        if (config.isSetResources()) {
            ResourcesType resourcesType = config.getResources();
            if (resourcesType.isSetInitialIndexThreads()) {
                if (resourcesType.getInitialIndexThreads().isSetMax())
                    printField("Initial Index Threads: ", resourcesType.getInitialIndexThreads().getMax() + " (max)");
                if (resourcesType.getInitialIndexThreads().isSetMin())
                    printField("Initial Index Threads: ", resourcesType.getInitialIndexThreads().getMin() + " (min)");
            }
            if (resourcesType.isSetIncrementalIndexThreads()) {
                if (resourcesType.getIncrementalIndexThreads().isSetMax())
                    printField("Incremental Index Threads: ", resourcesType.getIncrementalIndexThreads().getMax() + " (max)");
                if (resourcesType.getIncrementalIndexThreads().isSetMin())
                    printField("Incremental Index Threads: ", resourcesType.getIncrementalIndexThreads().getMin() + " (min)");

            }

        }
    }

    /**
     * Site URL and context print only when set; the HTTP, SSL and AJP13 blocks each appear only
     * when that connector is configured.
     */
    private void addWebServerSetup() {
        printSectionHeader("Webserver Setup");
        WebServerType webServer = config.getWebServer();
        if (webServer.isSetSiteUrl())
            printField("Site Url      : ", webServer.getSiteUrl());

        if (webServer.isSetContext())
            printField("Web Context   :", webServer.getContext());

        if (webServer.isSetHttp()) {
            printField("Http Bind       :", webServer.getHttp().getBind());

            if (webServer.getHttp().isSetContext())
                printField("Http Context      :", webServer.getHttp().getContext());

            if (webServer.getHttp().isSetProxyHost())
                printField("Site Proxy Host    :", webServer.getHttp().getProxyHost());

            if (webServer.getHttp().isSetProxyPort())
                printField("Site Proxy Port  : ", webServer.getHttp().getProxyPort());
            if (webServer.getHttp().isSetProxyScheme())
                printField("Site Proxy Scheme: ", webServer.getHttp().getProxyScheme());
        }
        if (webServer.isSetSsl()) {
            printField("Https Bind      :", webServer.getSsl().getBind());


            // The HTTPS context line takes its value from the top-level web server context, the
            // same value printed as "Web Context".
            if (webServer.isSetContext())
                printField("Https Context      :", webServer.getContext());

            if (webServer.getSsl().isSetProxyInfo()) {
                if (webServer.getSsl().getProxyInfo().isSetProxyHost())
                    printField("Https Site Proxy Host    :", webServer.getSsl().getProxyInfo().getProxyHost());

                if (webServer.getSsl().getProxyInfo().isSetProxyPort())
                    printField("Https Site Proxy Port  : ", webServer.getSsl().getProxyInfo().getProxyPort());
                if (webServer.getSsl().getProxyInfo().isSetProxyScheme())
                    printField("Https Site Proxy Scheme: ", webServer.getSsl().getProxyInfo().getProxyScheme());
            }
        }
        if (webServer.isSetAjp13()) {
            printField("Ajp13 Bind   : ", webServer.getAjp13().getBind());
        }
    }

    /**
     * Both the P4 config element and its location must be set before the location line is printed.
     */
    private void addP4ClientInfo() {
        if (config.isSetP4Config())
            if (config.getP4Config().isSetP4Location()) {
                printField("P4 Client Location : ", config.getP4Config().getP4Location());
            }
    }

    private void addSvnLibraryInfo() {
        if (config.isSetSvnConfig()) {
            if (config.getSvnConfig().isSetJar())
                printField("Subversion Client Jar :", config.getSvnConfig().getJar());
            if (config.getSvnConfig().isSetJnilib())
                printField("Subversion Client Libraries : ", config.getSvnConfig().getJnilib());
        }
    }

    private void addDebugState() {
        printField("Debug Enabled   : ", Logs.APP_LOG.isDebugEnabled());
    }

    /**
     * The monitor bean is looked up by class and name; a null count prints "unavailable" and never
     * a number.
     */
    private void addFileDescriptorInfo() {
        SystemResourceMonitor systemResourceMonitor = SpringContext.getComponent(SystemResourceMonitor.class, "SystemResourceMonitor");

        Long maxFileDescriptors = systemResourceMonitor.getMaxFileDescriptorCount();
        printField("Max file descriptors  : ", maxFileDescriptors == null ? "unavailable" : maxFileDescriptors.toString());
        Long openFileDescriptors = systemResourceMonitor.getOpenFileDescriptorCount();
        printField("Open file descriptors : ", openFileDescriptors == null ? "unavailable" : openFileDescriptors.toString());
    }

    /**
     * Memory figures are taken in bytes from Runtime; usage is (total - free) / total, and the
     * "###%" pattern multiplies by 100, so total 512 MiB with free 128 MiB gives 0.75 and prints
     * "75%".
     */
    private void addMemoryInfo() {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        printField("Total Memory    : ", LargeNumberFormatter.formatValue(new DecimalFormat("###"), totalMemory));
        printField("Free Memory     : ", LargeNumberFormatter.formatValue(new DecimalFormat("###"), freeMemory));

        // With a zero total the float division 0/0 would give NaN, so this case is printed as
        // "100%" instead.
        if (totalMemory == 0)
            printField("Memory Usage    : ", "100%");
        else {
            DecimalFormat pcf = new DecimalFormat("###%");
            printField("Memory Usage    : ", pcf.format(((float) (totalMemory - freeMemory)) / totalMemory));
        }
    }

    /**
     * JVM arguments are joined with single spaces; a null runtime bean prints "unknown".
     */
    private void addInputArgs() {
        final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        if (runtimeMXBean != null) {
            printField("JVM input args  : ", StringUtil.join(runtimeMXBean.getInputArguments(), " "));
        } else {
            printField("JVM input args  : ", "unknown");
        }

    }

    /**
     * Home and instance directories print as absolute paths; the rest are standard JVM system
     * properties, and a missing property prints "null".
     */
    private void addEnvironment() {

        printField("FISHEYE_HOME    : ", AppConfig.getAppHome().getAbsolutePath());
        printField("FISHEYE_INST    : ", AppConfig.getInstanceDir().getAbsolutePath());

        printField("Java Version    : ", System.getProperty("java.version"));
        printField("Java Vendor     : ", System.getProperty("java.vendor"));
        printField("JVM Version     : ", System.getProperty("java.vm.specification.version"));
        printField("JVM Vendor      : ", System.getProperty("java.vm.specification.vendor"));
        printField("JVM Impl        : ", System.getProperty("java.vm.version"));
        printField("Java Runtime    : ", System.getProperty("java.runtime.name"));
        printField("Operating System: ", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        printField("OS Architecture : ", System.getProperty("os.arch"));
        printField("User Timezone   : ", System.getProperty("user.timezone"));
    }

    /**
     * One version line is printed for each enabled product mode, so both can appear; the license
     * notes that follow are mutually exclusive.
     */
    private FisheyeVersionInfo addVersionInfo() {
        if (AppConfig.isFishEye())
            printField("FishEye ", feInfo.getReleaseNum() + " " + feInfo.getBuildNumber());
        if (AppConfig.isCrucible()) {
            CrucibleVersionInfo cruInfo = new CrucibleVersionInfo();
            printField("Crucible ", cruInfo.getReleaseNum() + " " + feInfo.getBuildNumber());
        }
        // The JSP source edition note needs a non-null license with that flag set, while a null
        // license prints "No license configured" instead.
        if (feInfo.getLicense() != null && feInfo.getLicense().isJspSourceEdition()) {
            println(" JSP source edition");
        }
        if (feInfo.getLicense() == null) {
            println(" No license configured");
        }
        return feInfo;
    }

}
