/*
 * Loads an XML configuration document, checks it against its schema, fills in missing elements and
 * converts older settings (cleanupAndUpgrade), and makes sure a SID exists, saving the file if one
 * had to be generated. start() then runs once on the loaded document. It checks the application
 * and instance directories and the web-server settings, and prepares the temp dir, MIME map,
 * database driver, SCM executables, syntax definitions, cross-repository index, name remapper,
 * control bind and time zone. The class also holds the license and a per-repository run-permit
 * counter. It saves the document with a backup it can restore, derives the site URL and context
 * path, and shuts services down through SpringContext. One of the load methods or setConfig must
 * run before anything that calls getConfig, because configDoc starts out null.
 */
package com.evbevex.fisheye.config;

import com.atlassian.applinks.host.util.InstanceNameGenerator;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fecru.util.SafeSAXXMLReaderFactory;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.fugue.Option;
import com.atlassian.guava.base.Strings;
import com.atlassian.license.DefaultSIDManager;
import com.atlassian.license.SIDManager;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.FishEyeCtl;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryTypeComparator;
import com.evbevex.fisheye.config1.Admins;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.AvatarType;
import com.evbevex.fisheye.config1.BackupType;
import com.evbevex.fisheye.config1.BuiltInConfigType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ConnectionType;
import com.evbevex.fisheye.config1.CrowdAuthConfigType;
import com.evbevex.fisheye.config1.DatabaseType;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.GroupType;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.ReviewType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.SignupType;
import com.evbevex.fisheye.config1.SslServerType;
import com.evbevex.fisheye.config1.SystemAdmins;
import com.evbevex.fisheye.config1.TextIndexerType;
import com.evbevex.fisheye.config1.ViewcvsUrlMapperType;
import com.evbevex.fisheye.config1.WatchType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.license.LicenseLoader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.UrlUtils;
import com.evbevex.fisheye.util.XmlbeansUtil;
import com.evbevex.fisheye.web.WatchManager;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Root of the configuration loaded from the config file.
 */
public class RootConfig {

    /**
     * Control bind address used until start() replaces it with the configured control-bind value.
     */
    public static final String DEFAULT_CONTROL_BIND = "127.0.0.1:8078";

    /**
     * Non-static inner class, so getDefaultRepository can reach the enclosing repositoryManager;
     * parseViewcvsMapper fills it from the config during start().
     */
    public class ViewCvsRemapper {
        /**
         * Keyed by the external viewcvs name and mapped to the internal repository name. A second
         * add with the same viewcvs name replaces the first mapping.
         */
        private final Map<String, String> mNameMap = new HashMap<String, String>();
        private String mDefault = null;

        /**
         * Get the default repository name
         *
         * @return default rep name
         */
        public String getDefaultRepository() {
            // An explicit default from the config wins. Otherwise the first handle the repository
            // manager returns is used, or "UNKNOWN" when there are no repositories at all.
            if (mDefault != null) {
                return mDefault;
            } else {
                List<RepositoryHandle> reps = repositoryManager.getHandles();
                if (reps.isEmpty()) {
                    return "UNKNOWN";
                } else {
                    return reps.get(0).getName();
                }
            }
        }

        void setDefault(String aDefault) {
            mDefault = aDefault;
        }

        void add(String repname, String viewcvsName) {
            // The arguments arrive as (repname, viewcvsName) but are stored the other way round,
            // because lookups in map() go by the viewcvs name.
            mNameMap.put(viewcvsName, repname);
        }

        /**
         * Map a viewcvs name to an internal rep name
         *
         * @param viewcvsName the viewcvs name of the rep
         * @return A rep name, either internal one or the same as the key if no mapping exists
         */
        public String map(String viewcvsName) {
            String name = mNameMap.get(viewcvsName);
            // Unmapped names pass through unchanged. For example, with a mapping from "old" to
            // "repA", map("old") gives "repA" and map("other") gives "other".
            return (name != null) ? name : viewcvsName;
        }
    }

    /**
     * Absolute path set only by load(File). It stays null when the document comes from setConfig
     * or load(ConfigDocument), and saveConfig then logs a warning instead of writing.
     */
    private File configFile = null;
    /**
     * Null until setConfig or a load method runs; getConfig dereferences it, so calling it earlier
     * throws a NullPointerException.
     */
    private ConfigDocument configDoc = null;
    /**
     * Built from this object during construction, so it exists before any config is loaded.
     */
    private final RepositoryManager repositoryManager = new DefaultRepositoryManager(this);
    private CustomFileNameMap customFileNameMap = null;
    private ViewCvsRemapper mViewCvsConfig = new ViewCvsRemapper();
    /**
     * Null until loadLicense or refreshLicenses sets it. startRepositories and the
     * isFishEye/isCrucible checks treat null as having no license.
     */
    private LicenseInfo mLicense;
    private String mControlBind = DEFAULT_CONTROL_BIND;
    private SyntaxDefinitions mSyntaxDefinitions;
    private UserManager mUserManager;
    private UserProfileManager mUserProfileManager;
    private AdminUserConfig adminUserManager;
    /**
     * Starts as the JVM default. initTimezone recomputes it on start() and reload(), and
     * setTimezone can replace it directly.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();
    /**
     * Cached for the life of this object once guessSiteUrl has run. No shown code clears it, so
     * later changes to bind or proxy settings do not change the guessed URL.
     */
    private String fallbackSiteUrl = null; // guessed site url, computed once when no site-url is configured
    /**
     * Built on the first getDefaultLinker call from the repository-defaults linker element and
     * mSyntaxDefinitions. That value is only set by start(), so the linker should be created after
     * start(). reloadDefaultLinker discards the cached value so the next get rebuilds it from the
     * current config.
     */
    private ResettableLazyReference<Linker> defaultLinker = new ResettableLazyReference<Linker>() {
        @Override
        protected Linker create() throws Exception {
            return LinkerFactory.createDefaultRepositoryLinker(
                    getConfig().getRepositoryDefaults().getLinker(), mSyntaxDefinitions);
        }
    };
    /**
     * Created by initCrossRepLuceneIndex during start() and closed in closeDB.
     */
    private CrossRepLuceneIndex crossRepLuceneIndex;
    /**
     * Looked up from SpringContext on the first getIndexer call and cached afterwards.
     */
    private ReviewItemIndexer reviewItemIndexer;

    public void setConfig(ConfigDocument dummyConfig) {
        // Replaces the document as is, without cleanupAndUpgrade, without SID setup and without
        // setting configFile.
        configDoc = dummyConfig;
    }

    public void load(File configFile) throws IOException, ConfigException {
        // The absolute path is stored before parsing, so the backup, restore and save steps all
        // use the same file whatever the working directory.
        this.configFile = configFile.getAbsoluteFile();

        Logs.APP_LOG.info("loading config from file: " + configFile);
        List<XmlError> errors = new LinkedList<XmlError>();
        try {
            XmlOptions opts = new XmlOptions();
            // The same options object, carrying the error list, is used for both parsing and
            // validate(), so validation errors collect into errors for logXmlErrors to report.
            opts.setErrorListener(errors);
            ConfigDocument doc = parseDocument(configFile, opts);

            // the document must be valid.
            if (!doc.validate(opts)) {
                Logs.APP_LOG.error("Errors parsing " + configFile + ":");
                logXmlErrors(errors);
                throw new ConfigException("Error parsing config file (see logs): " + configFile);
            }
            // Only a document that passed validation reaches the cleanup, upgrade and SID steps.
            load(doc);
        } catch (XmlException e) {
            throw new ConfigException(e);
        }
    }

    public void reload() {
        // Re-reads only the time zone and the default linker from the in-memory document. The
        // other settings applied by start() are not re-read here.
        initTimezone(getConfig());
        reloadDefaultLinker();
    }

    /**
     * Parses config.xml with the options the config document needs.  This should be used by all code that
     * interacts with the ConfigDocument.
     *
     * @param configFile configxml to parse
     * @param opts       xml options for parsing
     * @return configuration document xmlobject
     * @throws XmlException if error while parsing
     * @throws IOException  if error while reading
     */
    public static ConfigDocument parseDocument(File configFile, XmlOptions opts) throws XmlException, IOException {
        // The stream is closed in the finally block, so the file handle is released even when
        // parsing throws.
        InputStream in = new FileInputStream(configFile);
        try {
            return parseDocument(in, opts);
        } finally {
            in.close();
        }
    }

    /**
     * Parses config.xml with the options the config document needs.  This should be used by all code that
     * interacts with the ConfigDocument.
     *
     * @param in   config stream to parse
     * @param opts xml options for parsing
     * @return configuration document xmlobject
     * @throws XmlException if error while parsing
     * @throws IOException  if error while reading
     */
    public static ConfigDocument parseDocument(InputStream in, XmlOptions opts) throws XmlException, IOException {
        // Line numbers are kept so logXmlErrors can report a position for each error. The
        // substitute-namespace map makes elements written without a namespace parse as if they
        // were in the config document's namespace.
        opts.setLoadLineNumbers();
        opts.setLoadSubstituteNamespaces(makeExplicitNamespaces());
        opts.setEntityResolver(new SafeSAXXMLReaderFactory().newNoOpEntityResolver()); // don't try to resolve external Dtd's
        return ConfigDocument.Factory.parse(in, opts);
    }

    public static Map<String, String> makeExplicitNamespaces() {
        // Maps the empty prefix to the namespace URI of the document element. parseDocument uses
        // it when reading and saveConfig uses it when writing, so the default namespace is handled
        // the same way in both directions.
        Map<String, String> nsMap = new HashMap<String, String>();
        nsMap.put("", ConfigDocument.type.getDocumentElementName().getNamespaceURI());
        return nsMap;
    }

    public ConfigDocument.Config getConfig() {
        return configDoc.getConfig();
    }

    public ConfigDocument getConfigDocument() {
        return configDoc;
    }

    /**
     * Save XML to the config file, restoring the previous file if the write fails.
     *
     * @throws java.io.IOException on write problem.
     */
    public synchronized void saveConfig() throws IOException {
        // ensure config structure is correct, has all the right elements.
        cleanupAndUpgrade(getConfig());

        // Saving happens only when configFile names an existing regular file. The order is backup,
        // then write, then either delete the backup on success or restore it and rethrow on an
        // IOException. If making the backup throws, nothing is written and the exception
        // propagates. The method is synchronized because every save shares the single config.bak
        // file.
        if (configFile != null && configFile.isFile()) {
            XmlOptions opts = new XmlOptions();
            opts.setSaveImplicitNamespaces(makeExplicitNamespaces());

            File backup = backupConfigFile();
            boolean savedProperly = false;
            try {
                configDoc.save(configFile, opts);
                savedProperly = true;
            } catch (IOException e) {
                tryRestoreConfigFile(backup);
                throw e;
            } finally {
                if (savedProperly) {
                    deleteConfigBackup(backup);
                }
            }
        } else {
            Logs.APP_LOG.warn("Couldn't save config file - not a file.");
        }
    }

    private void tryRestoreConfigFile(File configBackup) {
        // Renaming the backup back is tried first. If that throws, the backup is copied over the
        // config file instead, and the copy path deletes the backup only once the copy has
        // succeeded.
        boolean renameSuccessful = tryRenameRestore(configBackup);
        if (!renameSuccessful) {
            tryCopyRestore(configBackup);
        }
    }

    private boolean tryRenameRestore(File configBackup) {
        boolean result;
        try {
            String configFileAbsolutePath = configFile.getAbsolutePath();
            result = IOHelper.rename(configBackup, configFile);
            Logs.APP_LOG.info("restored backup config from " + configFileAbsolutePath);
        } catch (IOException e) {
            result = false;
            Logs.APP_LOG.error("cannot rename backup config from " + configBackup.getAbsolutePath() + " to " + configFile.getAbsolutePath());
        }
        return result;
    }


    private void deleteConfigBackup(File configBackup) {
        // A failed delete is only logged; the leftover config.bak is overwritten by the next
        // backup.
        if (!configBackup.delete()) {
            Logs.APP_LOG.warn("could not delete backup config file " + configBackup.getAbsolutePath());
        }
    }

    private void tryCopyRestore(File configBackup) {
        try {
            // If the copy fails, the error is logged and config.bak is left in place, so the
            // previous contents can still be recovered by hand.
            IOHelper.copy(configBackup, configFile);

            Logs.APP_LOG.info("restored backup config from " + configBackup.getAbsolutePath());
            deleteConfigBackup(configBackup);
        } catch (IOException e) {
            Logs.APP_LOG.error("cannot copy backup config from " + configBackup.getAbsolutePath() + " to " + configFile.getAbsolutePath());
        }
    }

    /**
     * copies old config file to a backup place to be restored if problems saving
     *
     * @return backup location
     * @throws IOException if problems copying
     */
    private File backupConfigFile() throws IOException {
        // Fixed name in the instance directory, overwritten on every save. If the copy fails, any
        // partial backup is deleted and the IOException is rethrown, which stops saveConfig before
        // it writes anything.
        File backup = new File(AppConfig.getInstanceDir(), "config.bak").getAbsoluteFile();
        try {
            IOHelper.copy(configFile, backup);
            return backup;
        } catch (IOException e) {
            String path = (backup == null) ? "" : backup.getAbsolutePath();
            Logs.APP_LOG.error("cannot create backup file " + path + ":" + e);
            deleteConfigBackup(backup);
            throw e;
        }
    }

    /**
     * Simple log method to log errors parsing the xml.
     *
     * @param errors errors from xmlBeans parsing the config.
     */
    private void logXmlErrors(List<XmlError> errors) {
        for (XmlError error : errors) {
            String location = "";
            if (error.getSourceName() != null) location += "in " + error.getSourceName() + " ";
            int line = error.getLine();
            int col = error.getColumn();
            if (line != -1) {
                location += "at line " + line + ((col == -1) ? ":" : ":" + col + ":") + " ";
            }
            Logs.APP_LOG.error(location + error.getMessage());
        }
    }

    /**
     * Allows a config object to be loaded into the root - using cleanup and upgrade code.
     *
     * @param doc a valid config doc.
     * @throws com.evbevex.fisheye.config.ConfigException
     *          on error
     * @throws java.io.IOException                       on error
     */
    public void load(ConfigDocument doc) throws ConfigException, IOException {
        // cleanupAndUpgrade must run before setupSID, because setupSID reads the license element
        // without checking for null and initConfigLicense is what guarantees that element exists.
        configDoc = doc;
        ConfigDocument.Config config = doc.getConfig();
        cleanupAndUpgrade(config);
        setupSID();
    }

    /**
     * Start this config: checks directories and web server settings and initialises the config-dependent services.
     *
     * @throws ConfigException      on config problem.
     * @throws java.io.IOException  on creating temp dir problem.
     * @throws com.evbevex.fisheye.rep.DbException
     *                              on db problem.
     */
    public void start() throws ConfigException, IOException, DbException {
        // Expects a document already loaded. The <app-home> element is only warned about; the
        // directories actually checked come from AppConfig.
        ConfigDocument.Config config = configDoc.getConfig();

        if (config.isSetAppHome()) {
            Logs.APP_LOG.warn("The <app-home> config element is deprecated (and ignored), please remove it");
        }
        if (!AppConfig.getAppHome().isDirectory()) {
            throw new ConfigException("Could not find application directory " + AppConfig.getAppHome());
        }
        if (!AppConfig.getInstanceDir().isDirectory()) {
            throw new ConfigException("Could not find instance directory " + AppConfig.getInstanceDir());
        }

        setupWinp();

        WebServerType webServer = configDoc.getConfig().getWebServer();
        // A web-server element with none of http, ajp13 or ssl fails start() here, before the temp
        // dir, driver or index are touched.
        if (!webServer.isSetHttp() && !webServer.isSetAjp13() && !webServer.isSetSsl()) {
            // at least one of these must be set
            throw new ConfigException("At least one of <http>, <ssl> or <ajp13> elements is required in a <webserver> element.");
        }

        // The generated name is discarded. The call is there because it throws
        // MalformedURLException for a bad site URL, whether configured or guessed. The hint in the
        // error points at site-url when that attribute is set, and at the bind and proxy settings
        // otherwise.
        try {
            // Check that the site url forms a valid URL;
            // the generated instance name itself isn't needed here.
            new InstanceNameGenerator().generateInstanceName(getSiteURL());
        } catch (MalformedURLException e) {
            String extraHint = (getConfig().getWebServer().isSetSiteUrl()) ?
                    "Verify the site-url attribute of the <web-server> element in your config.xml file." :
                    "Verify the <web-server> bind and proxy settings in your config.xml file.";
            throw new ConfigException("The site url is malformed: " + e.getMessage() + ". " + extraHint, e);
        }

        File tmpDir = AppConfig.getTempDir();
        // The directory is created and stale svn* files are cleared before java.io.tmpdir is
        // pointed at it, so later temp files land next to the instance data.
        tmpDir.mkdirs();
        cleanTmpDir();

        System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath()); // override tmp dir to be alongside our data files.

        // Load raw MIME type definitions.
        customFileNameMap = new CustomFileNameMap(handleFileWithoutExtensionAsText());
        // The review element's setting for files without an extension must be read first, because
        // it is a constructor argument. Definitions are then loaded from both the application home
        // and the instance directory.
        customFileNameMap.loadConfig(AppConfig.getAppHome(), AppConfig.getInstanceDir());

        // initialise the database driver using a classloader if necessary
        setupDBDriver();

        // Problems with the P4 executable are logged inside and do not stop start(); the SVN setup
        // is always run.
        setSCMConfigInfo(config);

        mSyntaxDefinitions = makeSyntaxDefinitions();
        initCrossRepLuceneIndex();

        // Adds to the existing remapper rather than replacing it. Repeated names are overwritten,
        // and names removed from the config stay mapped.
        parseViewcvsMapper(config);

        mControlBind = config.getControlBind();

        initTimezone(config);
        // getAdminUserManager returns null until this point in start() has been reached.
        adminUserManager = new AdminUserConfig();
    }

    private void cleanTmpDir() {
        File tmpDir = AppConfig.getTempDir();
        // Deletes only regular files whose names match svn* in any case, such as SVN123.tmp;
        // directories are never accepted by the filter.
        IOHelper.deleteFiles(tmpDir, new AndFileFilter(FileFileFilter.FILE, new WildcardFileFilter("svn*", IOCase.INSENSITIVE)));
    }

    private void setupWinp() {
        // winp installs file to its 'preferred' folder 
        File instanceLib = new File(AppConfig.getInstanceDir(), "lib");
        // The lib directory under the instance directory is created if missing, and the
        // winp.folder.preferred system property is pointed at a subpath of it.
        if (!instanceLib.exists()) {
            instanceLib.mkdirs();
        }

        System.setProperty("winp.folder.preferred", new File(instanceLib, "truncated").getAbsolutePath());
    }

    /**
     * Initialise any database driver classes that require a classloader
     */
    public void setupDBDriver() {
        // Does nothing unless both a database element and a driver-source attribute are present.
        // Only the enum value whose intValue is 2 adds the bundled driver jars to
        // FishEyeCtl.CLASSLOADER; any other value does nothing.
        final ConfigDocument.Config config = configDoc.getConfig();
        if (config.isSetDatabase()) {
            final DatabaseType databaseConfig = config.getDatabase();
            final ConnectionType connectionConfig = databaseConfig.getConnection();
            if (connectionConfig.isSetDriverSource()) {
                final DriverSource.Enum driverSource = connectionConfig.getDriverSource();
                switch (driverSource.intValue()) {
                    case 2:
                        // find bundled driver and initialise using the classloader
                        addBundledDBDriver(FishEyeCtl.CLASSLOADER, DBType.getForDatabaseType(databaseConfig.getType()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Add a bundled driver to the specified classloader
     *
     * @param fishEyeClassLoader The classloader to add the driver to
     * @param dbType             The type of database to load the driver for
     */
    public static void addBundledDBDriver(FishEyeClassLoader fishEyeClassLoader, final DBType dbType) {
        // A null dbType is skipped without logging. A MalformedURLException from adding the jars
        // is logged, and the driver is simply not added.
        if (dbType != null) {
            try {
                dbType.addDriverJars(fishEyeClassLoader, AppConfig.getBundledDriverDir());
            } catch (MalformedURLException e) {
                Logs.APP_LOG.error("Unable to add bundled db driver for database type " + dbType + " to configuration");
            }
        }
    }

    private void setSCMConfigInfo(ConfigDocument.Config config) {
        // load SVN options
        SvnLoader.setup(config.getSvnConfig());

        // setup P4
        if (config.isSetP4Config() && config.getP4Config().isSetP4Location()) {
            try {
                P4Exec.setupExecutable(config.getP4Config().getP4Location());
            } catch (ConfigException e) {
                Logs.APP_LOG.error("Problem configuring P4 executable", e);
            }
        }
    }

    private SyntaxDefinitions makeSyntaxDefinitions() {
        List<File> dirs = new LinkedList<File>();
        // The instance "syntax" directory is listed before the application-home one. When both
        // resolve to the same path, only one entry is added. For example, app home /opt/app with
        // instance /opt/app gives [/opt/app/syntax], while instance /data gives [/data/syntax,
        // /opt/app/syntax].
        File customDir = new File(AppConfig.getInstanceDir(), "syntax");
        File defaultDir = new File(AppConfig.getAppHome(), "syntax");
        if (customDir.equals(defaultDir)) {
            dirs.add(defaultDir);
        } else {
            dirs.add(customDir);
            dirs.add(defaultDir);
        }
        return new SyntaxDefinitions(dirs);
    }

    private void initTimezone(ConfigDocument.Config config) {
        // Resetting to the JVM default first means a time zone removed from the config falls back
        // to the default on reload(). IDs are checked against AVAILABLE_TIMEZONE_IDS, because
        // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing. So "Nowhere/Town"
        // leaves the default in place.
        mTimeZone = TimeZone.getDefault();
        if (config.isSetTimezone()) {
            final String tzid = config.getTimezone();
            if (DateHelper.AVAILABLE_TIMEZONE_IDS.contains(tzid)) {
                mTimeZone = TimeZone.getTimeZone(tzid);
            } else {
                Logs.APP_LOG.debug("Configured TZ '" + tzid + "' not found, using default.");
            }
        } else {
            Logs.APP_LOG.debug("TZ not set, using system default.");
        }
        Logs.APP_LOG.debug("Server TZ = '" + mTimeZone.getID() + "'");
    }

    public void refreshLicenses() {
        LicenseLoader loader = new LicenseLoader(getConfig());
        // Unlike loadLicense, the loader receives the current license so it can update it from the
        // XML. Both methods then set the repository permit cap to the license's maximum.
        mLicense = loader.updateLicensesFromXml(mLicense);
        repoPermits.setNumPermits(mLicense.getMaxRepositories());
    }

    public void loadLicense() {
        LicenseLoader loader = new LicenseLoader(getConfig());
        mLicense = loader.loadAndValidate();
        repoPermits.setNumPermits(mLicense.getMaxRepositories());
    }

    /**
     * Limits how many distinct repository names may hold a run permit at once. A count of -1 means
     * no limit. All methods are synchronized on the instance.
     */
    @VisibleForTesting
    public static class RepositoryRunPermits {
        private int permits;
        private final Set<String> permittedToRun = Sets.newHashSet();

        public RepositoryRunPermits(int permits) {
            this.permits = permits;
        }

        /**
         * -1 lets every caller through. A name that already holds a permit succeeds again without
         * using another. Otherwise the name is admitted while fewer names than the cap hold
         * permits. For example, with a cap of 2 held by a and b, obtain("a") returns and
         * obtain("c") throws LicensePolicyException.
         */
        public synchronized void obtain(String name) throws LicensePolicyException {
            if (-1 == permits) return;

            if (permittedToRun.contains(name)) return;

            if (permittedToRun.size() < permits) {
                permittedToRun.add(name);
                return;
            }

            throw new LicensePolicyException(
                    "Cannot start repository " + name + ": your license " +
                            (permits == 0 ? "does not allow any " : "only allows up to " + permits + " ") +
                            "running " + ExpressionUtil.pluralise("repository.", "repositories.", permits));
        }

        public synchronized void release(String name) {
            // Releasing a name that holds no permit has no effect.
            permittedToRun.remove(name);
        }

        public synchronized void setNumPermits(int permits) {
            // Lowering the cap does not take permits away. With a, b and c held and the cap set to
            // 1, all three keep their permits and new names are refused. Setting -1 empties the
            // set, so once a limit is set again every repository must obtain a permit anew.
            this.permits = permits;

            if (-1 == permits) permittedToRun.clear();
        }
    }

    /**
     * Starts at zero, so every obtain fails until loadLicense or refreshLicenses sets the cap from
     * the license.
     */
    private final RepositoryRunPermits repoPermits = new RepositoryRunPermits(0);

    public void obtainRunPermit(String repoName) throws LicensePolicyException {
        repoPermits.obtain(repoName);
    }

    public void releaseRunPermit(String repoName) {
        repoPermits.release(repoName);
    }


    /**
     * Warning, should be moved out of here
     *
     * @return the repositoryManager instance
     */
    @Deprecated
    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    /**
     * Starts repositories synchronously
     */
    public void startRepositories() {
        startRepositories(true);
    }

    /**
     * Starts repositories if a license is available
     *
     * @param sync whether to start the repositories synchronously
     */
    public void startRepositories(boolean sync) {
        // Repositories start only once a license has been loaded. Without one, the warning is
        // logged only after initial admin setup, so a fresh instance stays quiet.
        if (mLicense != null) {
            repositoryManager.runRepositories(sync);
        } else if (getAdminConfig().haveDoneInitialSetup()) {
            Logs.APP_LOG.warn("No license info available, not starting FishEye repositories.");
        }
    }

    public LicenseInfo getLicense() {
        return mLicense;
    }

    public boolean isFishEye() {
        // A null license counts as neither product. isCrucibleOnly and isFishEyeOnly build on this
        // check and the next one.
        return getLicense() != null && getLicense().isFishEye();
    }

    public boolean isCrucible() {
        return getLicense() != null && getLicense().isCrucible();
    }

    public boolean isCrucibleOnly() {
        return isCrucible() && !isFishEye();
    }

    public boolean isFishEyeOnly() {
        return isFishEye() && !isCrucible();
    }

    public File getConfigFile() {
        return configFile;
    }

    private void parseViewcvsMapper(ConfigDocument.Config config) {
        // Nothing is mapped when the viewcvs-url-mapper element is absent. In that case
        // getDefaultRepository falls back to the repository manager.
        if (config.isSetViewcvsUrlMapper()) {
            ViewcvsUrlMapperType vcmap = config.getViewcvsUrlMapper();
            if (vcmap.isSetDefaultrep()) {
                mViewCvsConfig.setDefault(vcmap.getDefaultrep());
            }
            for (ViewcvsUrlMapperType.Map map : vcmap.getMapArray()) {
                mViewCvsConfig.add(map.getRep(), map.getViewcvsname());
            }
        }
    }

    public SyntaxDefinitions getSyntaxDefinitions() {
        return mSyntaxDefinitions;
    }

    public void reloadDefaultLinker() {
        defaultLinker.reset();
    }

    public Linker getDefaultLinker() {
        return defaultLinker.get();
    }

    public boolean isApiEnabled() {
        return true; //always enabled now
    }

    public CustomFileNameMap getRawMimeMap() {
        return customFileNameMap;
    }

    public boolean handleFileWithoutExtensionAsText() {
        // True only when the review element exists and its attribute is both set and true; an
        // absent element or attribute gives false.
        if (!getConfig().isSetReview()) {
            return false;
        }

        ReviewType review = getConfig().getReview();

        return review.isSetFileWithoutExtensionAsText() && review.getFileWithoutExtensionAsText();
    }

    /**
     * Ensures the config has all required elements, adding missing ones and upgrading legacy settings.
     */
    protected void cleanupAndUpgrade(ConfigDocument.Config config) {

        // The order matters. Security must exist before initConfigSysAdmins reads it without a
        // null check. The repository defaults must be filled before initConfigRepositories, whose
        // permission upgrade reads the defaults' allow-anon value and required groups. This runs
        // on every load and every save, so each step only adds or converts what is missing.
        initConfigSecurity(config);
        initConfigSysAdmins(config);

        // license
        initConfigLicense(config);

        initConfigDefaults(config);
        initConfigRepositories(config);

        initConfigWebServer(config);

        initConfigCheckForUpdates(config);

        initConfigSnippet(config);
        initConfigLicenseEval(config);
        upgradeCrowdResyncGroups(config);
        removeRemoteApiOption(config);
    }

    private void removeRemoteApiOption(ConfigDocument.Config config) {
        // The api element is dropped on every cleanup, so a saved config no longer contains it.
        if (config.isSetApi()) {
            config.unsetApi();
        }
    }

    private void upgradeCrowdResyncGroups(ConfigDocument.Config config) {
        if (config.isSetSecurity()) {
            final SecurityType security = config.getSecurity();
            if (security.isSetCrowd()) {
                final CrowdAuthConfigType crowdAuth = security.getCrowd();
                // Converts the older single resync-groups attribute into a group list element
                // through ConfigUtil.createGroupArray, then unsets the attribute so later runs
                // leave the list alone.
                if (crowdAuth.isSetResyncGroups()) {
                    final GroupListType groupList = GroupListType.Factory.newInstance();
                    groupList.setGroupArray(ConfigUtil.createGroupArray(crowdAuth.getResyncGroups()));
                    crowdAuth.setResyncGroupsList(groupList);
                    crowdAuth.unsetResyncGroups();
                }
            }
        }
    }

    private void initConfigLicenseEval(ConfigDocument.Config config) {
        if (config.isSetLicense()) {
            final LicenseType license = config.getLicense();
            // Applies only when the license has a crucible entry but no fisheye entry. If that
            // entry parses as an evaluation license, the fisheye entry is set to the "Evaluation"
            // value. Runtime errors while parsing are logged and the license is left unchanged.
            if (license.isSetCrucible() && !license.isSetFisheye()) {
                try {
                    final LicenseHolder licenseHolder = LicenseHolder.makeFishEyeCrucibleLicense(null, license.getCrucible());
                    if (licenseHolder.hasCrucible() && licenseHolder.getCrucibleLicense().isEvaluation()) {
                        license.setFisheye("Evaluation");
                    }
                } catch (RuntimeException e) {
                    Logs.APP_LOG.warn("Failed to convert Crucible evaluation", e);
                }
            }
        }
    }

    private void initConfigSnippet(ConfigDocument.Config config) {
        if (!config.isSetSnippet()) {
            // An empty snippet element is added so later code can read it without a null check.
            config.addNewSnippet();
        }
    }

    /**
     * Checks the config to see if a checkForUpdates node exists, adding one if not
     *
     * @param config to check for updates
     */
    private void initConfigCheckForUpdates(ConfigDocument.Config config) {
        // updates
        if (!config.isSetCheckForUpdates()) {
            // Added empty when missing, so readers can rely on the element being present.
            config.addNewCheckForUpdates();
        }
    }

    private void initConfigSecurity(ConfigDocument.Config config) {
        SecurityType sec;

        // allow-anon is set to true only on a security element created here; an existing element
        // keeps its own value.
        if (!config.isSetSecurity()) {
            sec = config.addNewSecurity();
            sec.setAllowAnon(true);
        }

        sec = config.getSecurity();

        if (!sec.isSetAvatar()) {
            sec.addNewAvatar();
        }

        AvatarType avatarType = sec.getAvatar();

        // With none of disabled, internal or url present, a disabled element is added, so exactly
        // one avatar mode is then chosen.
        if (!avatarType.isSetDisabled() && !avatarType.isSetInternal() && !avatarType.isSetUrl()) {
            avatarType.addNewDisabled();
        }

        // A built-in element, together with an enabled signup, is created only when built-in is
        // missing entirely; an existing built-in without signup is left as it is.
        if (!sec.isSetBuiltIn()) {
            BuiltInConfigType bi = sec.addNewBuiltIn();
            XmlbeansUtil.placeOnNewLine(bi, 2);
            SignupType signup = bi.addNewSignup();
            XmlbeansUtil.placeOnNewLine(signup, 3);
            signup.setEnabled(true);
        }
    }

    private void initConfigSysAdmins(ConfigDocument.Config config) {
        // Relies on initConfigSecurity having run first, since getSecurity is not null-checked
        // here. Missing admins and system-admins elements are created.
        SecurityType security = config.getSecurity();

        if (!security.isSetAdmins()) {
            security.addNewAdmins();
        }

        Admins admins = security.getAdmins();
        if (!admins.isSetSystemAdmins()) {
            admins.addNewSystemAdmins();
        }

        SystemAdmins sysAdmins = admins.getSystemAdmins();

        if (sysAdmins.getUserArray() == null) {
            sysAdmins.setUserArray(new String[0]);
        }

        if (sysAdmins.getUserArray() == null) {
            sysAdmins.setUserArray(new String[0]);
        }
    }

    private void initConfigLicense(ConfigDocument.Config config) {
        // An empty license element is created when missing, so setupSID can read it and store the
        // generated SID.
        if (!config.isSetLicense()) {
            LicenseType node = config.addNewLicense();
            XmlbeansUtil.placeOnNewLine(node, 1);
        }
    }

    protected void initConfigDefaults(ConfigDocument.Config config) {
        // Assumes the repository-defaults element exists. The text indexer, watches and changeset
        // discussions default to enabled, and the commit message syntax defaults to PLAIN.
        RepositoryDefaultsType defaults = config.getRepositoryDefaults();
        if (!defaults.isSetSecurity()) {
            defaults.addNewSecurity();
        }
        if (!defaults.isSetTextIndexer()) {
            TextIndexerType ti = defaults.addNewTextIndexer();
            ti.setEnabled(true);
        }
        if (!defaults.isSetWatches()) {
            WatchType wt = defaults.addNewWatches();
            wt.setEnabled(true);
        }
        if (!defaults.isSetCommitMessageSyntax()) {
            defaults.addNewCommitMessageSyntax().setSyntax(CommitMessageSyntaxType.Syntax.PLAIN);
        }
        if (!defaults.isSetChangesetDiscussions()) {
            defaults.addNewChangesetDiscussions().setEnabled(true);
        }

        RepSecurityType defSec = defaults.getSecurity();

        if (!defSec.isSetAllowAnon()) {
            defSec.setAllowAnon(true);
        }
        // Required groups must exist before the allow-logged-in default below counts their
        // entries.
        if (!defSec.isSetRequiredGroups()) {
            defSec.addNewRequiredGroups();
        }

        if (!defSec.isSetAllowLoggedIn()) {
            // Logged-in access defaults to on only when anonymous access is off and no groups are
            // required. For example, allow-anon false with 0 groups gives true; allow-anon true,
            // or any required group, gives false.
            boolean noRequiredGroups = defSec.getRequiredGroups().sizeOfGroupArray() == 0;
            defSec.setAllowLoggedIn(!defSec.getAllowAnon() && noRequiredGroups);
        }		

		if(!defaults.isSetShowCheckoutUrl()){
			defaults.setShowCheckoutUrl(true);
		}
    }

    /**
     * Sorts the repository list by key and upgrades each repository's settings.
     */
    protected void initConfigRepositories(ConfigDocument.Config config) {
        // sort reps
        final RepositoryType[] unsorted = config.getRepositoryArray();
        // The array is sorted and then written back so the config stays in comparator order, which
        // findPosition relies on when addRepositoryType inserts a new repository.
        Arrays.sort(unsorted, RepositoryTypeComparator.INSTANCE);
        config.setRepositoryArray(unsorted);

        final RepositoryType[] reps = config.getRepositoryArray();
        for (RepositoryType rep : reps) {
            // A new security element is created before the permission upgrade, which reads it
            // without a null check.
            if (!rep.isSetSecurity()) {
                rep.addNewSecurity();
                XmlbeansUtil.placeOnNewLine(rep.getSecurity(), 6);
            }
            cleanAndUpgradeRepositoryPermissions(config.getRepositoryDefaults(), rep);
            if (rep.isSetSvn() && !rep.getSvn().isSetSymbolic()) {
                rep.getSvn().addNewSymbolic();
            }
			
            // For git and hg locations that are URLs with a password, the location is rebuilt from
            // the protocol, the simple URL and the username only. The password moves into
            // password-auth. If password-auth already exists, the URL still loses its password and
            // the stored password is kept unchanged.
            if (rep.isSetGit() || rep.isSetHg()) {
                //Elevate credentials out of url.
                String url = null;
                if(rep.isSetGit()){
                    url = rep.getGit().getLocation();
                } else if (rep.isSetHg()){
                    url = rep.getHg().getLocation();
                }

                if (!StringUtil.nullOrEmpty(url) && UrlUtils.isUrl(url)) {
                    UrlUtils.UrlDetails urlDetails = UrlUtils.parse(url);
                    if (!StringUtil.nullOrEmpty(urlDetails.password)) {
                        // Reconstruct url without the password.
                        url = UrlUtils.addAuthentication(urlDetails.protocol + urlDetails.simpleUrl, urlDetails.username);
                        String password = urlDetails.password;

                        if(rep.isSetGit()){
                            rep.getGit().setLocation(url);
                            if (!rep.getGit().isSetPasswordAuth()) {
                                rep.getGit().addNewPasswordAuth().setPassword(password);
                            }
                        } else if (rep.isSetHg()){
                            rep.getHg().setLocation(url);
                            if (!rep.getHg().isSetPasswordAuth()) {
                                rep.getHg().addNewPasswordAuth().setPassword(password);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Converts a repository's older security settings into the use-defaults / allow-anon / allow-logged-in /
     * required-groups structure, and normalises the result.
     *
     * @param repositoryDefaults the repository defaults
     * @param rep                the repository to upgrade
     */
    private void cleanAndUpgradeRepositoryPermissions(RepositoryDefaultsType repositoryDefaults, RepositoryType rep) {
        // Runs in two stages. Only configs without use-defaults go through the upgrade decision
        // below. Then every repository is normalised so that use-defaults, allow-anon and
        // allow-logged-in override the later settings in that order.
        RepSecurityType repSec = rep.getSecurity();
        if (!repSec.isSetRequiredGroups()) {
            repSec.addNewRequiredGroups();
        }

        if (!repSec.isSetUseDefaults()) { // upgrade from a config without use-defaults
            // Relies on initConfigDefaults having run. The defaults' allow-anon is read without a
            // null check, and the repository's required groups were created just above.
            boolean anonAccessWasDelegatedToDefaults = !repSec.isSetAllowAnon();
            boolean defaultsAllowAnonAccess = repositoryDefaults.getSecurity().getAllowAnon();
            boolean requiredGroupsAreSet = repSec.getRequiredGroups().getGroupArray().length > 0;

            boolean useDefaults;

            // With allow-anon unset on the repository, the defaults are used unless groups are
            // required and the defaults deny anonymous access. For example, no groups gives
            // use-defaults true; groups with defaults denying anonymous access gives false.
            if (anonAccessWasDelegatedToDefaults) {
                // anon not set on the repository
                useDefaults = !requiredGroupsAreSet || defaultsAllowAnonAccess;
            } else {
                // anon was specified
                if (repSec.getAllowAnon()) {
                    useDefaults = false;
                } else if (requiredGroupsAreSet) {
                    useDefaults = false;
                } else {
                    // The repository denies anonymous access, has no groups, and the defaults
                    // allow anonymous access. If the defaults list required groups they are copied
                    // here; otherwise allow-logged-in is turned on, so the repository stays closed
                    // to anonymous users without becoming unreachable.
                    if (defaultsAllowAnonAccess) {
                        useDefaults = false;
                        // anon denied here but allowed by defaults:
                        // copy the defaults' required groups if it has any
                        if (repositoryDefaults.getSecurity().getRequiredGroups().sizeOfGroupArray() > 0) {
                            repSec.getRequiredGroups().setGroupArray(repositoryDefaults.getSecurity().getRequiredGroups().getGroupArray());
                        } else {
                            // defaults has no groups to copy, so allow any logged in user.
                            repSec.setAllowLoggedIn(true);
                        }
                    } else {
                        // anon denied here and by the defaults: use defaults
                        useDefaults = true;
                    }
                }
            }
            repSec.setUseDefaults(useDefaults);
        }

        // if use defaults was set - use it.
        if (repSec.getUseDefaults()) {
            repSec.setAllowAnon(false);
            repSec.setAllowLoggedIn(false);
            repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
        }
        // if anon is set, use anon
        if (repSec.getAllowAnon()) {
            repSec.setAllowLoggedIn(false);
            repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
        } else {
            repSec.setAllowAnon(false); // force anon off if not set on
        }

        // if allow-logged-in is set, required groups are cleared
        if (repSec.getAllowLoggedIn()) {
            repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
        } else {
            repSec.setAllowLoggedIn(false); // force logged in off if not set on
        }
    }

    public synchronized int addRepositoryType(RepositoryType repository) {
        // Inserts at the sorted position and then copies the given repository into the new slot.
        // The method is synchronized so the position lookup and the insert are not interleaved
        // with another call. For example, keys [a, c] plus b gives index 1 and the list [a, b, c].
        int idx = findPosition(repository);
        getConfig().insertNewRepository(idx);
        getConfig().setRepositoryArray(idx, repository);
        return idx;
    }

    /**
     * Assume list sorted on name already.
     *
     * @param repository new repository to add
     * @return idx into list
     */
    private int findPosition(RepositoryType repository) {
        // Returns the first index whose entry compares greater than the new repository, or the
        // length of the array when none does. Because the test is strict, a new entry with an
        // equal key is placed after the existing ones.
        Comparator<RepositoryType> c = RepositoryTypeComparator.INSTANCE;

        final RepositoryType[] reps = getConfig().getRepositoryArray();
        for (int i = 0; i < reps.length; i++) {
            if (c.compare(repository, reps[i]) < 0) {
                return i;
            }
        }
        return reps.length;
    }

    public RepositoryType getRepositoryType(int idx) {
        return getConfig().getRepositoryArray(idx);
    }

    /**
     * Upgrade support for the new settings on web server.
     *
     * @param config root config
     */
    private void initConfigWebServer(ConfigDocument.Config config) {
        // Moves the context, max-threads and min-threads settings from http and ajp13 up to
        // web-server. A value already on web-server wins and a warning is logged. In both cases
        // the child's value is unset. http is processed before ajp13, so when both set max-threads
        // and web-server does not, the http value is kept and the ajp13 value is warned about and
        // dropped.
        final WebServerType ws = config.getWebServer();
        final HttpServerType wsHttp = ws.getHttp();

        if (wsHttp != null && wsHttp.isSetContext()) {
            if (!ws.isSetContext()) {
                ws.setContext(wsHttp.getContext());
                wsHttp.unsetContext();
            } else {
                Logs.APP_LOG.warn("context ignored in <http> since it is set in <web-server>");
                wsHttp.unsetContext();
            }
        }
        if (wsHttp != null) {
            if (wsHttp.isSetMaxThreads()) {
                if (ws.isSetMaxThreads()) {
                    Logs.APP_LOG.warn("max-threads in <http> ignored since it is set in <web-server>");
                } else {
                    ws.setMaxThreads(wsHttp.getMaxThreads());
                }
                wsHttp.unsetMaxThreads();
            }
            if (wsHttp.isSetMinThreads()) {
                if (ws.isSetMinThreads()) {
                    Logs.APP_LOG.warn("min-threads in <http> ignored since it is set in <web-server>");
                } else {
                    ws.setMinThreads(wsHttp.getMinThreads());
                }
                wsHttp.unsetMinThreads();
            }
        }
        if (ws.isSetAjp13()) {
            final Ajp13ServerType ajp13 = ws.getAjp13();
            if (ajp13.isSetMaxThreads()) {
                if (ws.isSetMaxThreads()) {
                    Logs.APP_LOG.warn("max-threads in <ajp13> ignored since it is set in <web-server>");
                } else {
                    ws.setMaxThreads(ajp13.getMaxThreads());
                }
                ajp13.unsetMaxThreads();
            }
            if (ajp13.isSetMinThreads()) {
                if (ws.isSetMinThreads()) {
                    Logs.APP_LOG.warn("min-threads in <ajp13> ignored since it is set in <web-server>");
                } else {
                    ws.setMinThreads(ajp13.getMinThreads());
                }
                ajp13.unsetMinThreads();
            }
        }
    }

    public ViewCvsRemapper getViewCvsRemapper() {
        return mViewCvsConfig;
    }

    public String getControlBind() {
        return mControlBind;
    }

    public AdminConfig getAdminConfig() {
        // A new AdminConfig wrapper over the current config is built on every call.
        return new AdminConfig(getConfig());
    }

    /**
     * Gets the user manager, looking it up from the Spring context on first use.
     *
     * @return user mgr for business.
     */
    @Deprecated
    public UserManager getUserManager() {
        // Looked up from SpringContext on first use and cached afterwards. setUserManager can
        // supply an instance instead, which prevents the lookup.
        if (mUserManager == null) {
            mUserManager = SpringContext.getComponentByClass(UserManager.class);
        }
        return mUserManager;
    }

    public void setUserManager(UserManager userManager) {
        mUserManager = userManager;
    }

    @Deprecated
    public UserProfileManager getUserProfileManager() {
        if (mUserProfileManager == null) {
            // Same lazy pattern as getUserManager; this one has no setter.
            mUserProfileManager = SpringContext.getComponentByClass(UserProfileManager.class);
        }
        return mUserProfileManager;
    }

    @Deprecated
    public WatchManager getWatchManager() {
        // Not cached, so every call looks the component up again.
        return SpringContext.getComponentByClass(WatchManager.class);
    }

    public TimeZone getTimezone() {
        return mTimeZone;
    }

    public void setTimezone(TimeZone timezone) {
        mTimeZone = timezone;
    }

    public AdminUserConfig getAdminUserManager() {
        return adminUserManager;
    }

    public String getProductName() {
        // With both products licensed, or no license at all, both checks are false and the
        // combined name is returned.
        if (isCrucibleOnly()) {
            return "Crucible";
        }
        if (isFishEyeOnly()) {
            return "FishEye";
        }
        return "FishEye and Crucible";
    }

    /**
     * Returns the top-most url to the root of the web application, eg: <code>http://example.com/foo</code>.
     * <p/>
     * This property is configured by the <code>&lt;site-url&gt;</code> element within the <code>&lt;web-server&gt;</code>
     * element in <code>config.xml</code>.
     * Value will never end with a <code>/</code>.
     *
     * @return if configured, returns site-url value. If not configured tries to construct a url
     */
    public String getSiteURL() {
        // A configured site URL wins. Otherwise the guess from the web-server settings is computed
        // on the first call and reused for later ones.
        return getConfiguredSiteUrl().getOrElse(new Supplier<String>() {
            @Override
            public String get() {
                // only rebuild this once
                if (fallbackSiteUrl == null) {
                    WebServerType ws = getConfig().getWebServer();
                    fallbackSiteUrl = guessSiteUrl(ws);
                }
                return fallbackSiteUrl;
            }
        });
    }

    /**
     * Returns the value of the site url configuration, if the option has been specified.
     *
     * @return the value of the site url configuration, if the option has been specified. A none result is returned
     * if no site url is specified. A none result is also returned if a site url has been specified but is blank.
     */
    public Option<String> getConfiguredSiteUrl() {
        ConfigDocument.Config config = configDoc == null ? null :
                getConfig();
        final WebServerType ws = config == null ? null : config.getWebServer();
        if (ws != null && ws.isSetSiteUrl()) {
            String url = ws.getSiteUrl().trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            if (!Strings.isNullOrEmpty(url)) {
                return Option.some(url);
            }
        }
        return Option.none();

    }

    private static final Pattern WEB_CONTEXT_CLEANER = Pattern.compile("^/*(.*?)/*\\*?$");

    /**
     * Returns the context path, guaranteeing that a blank path will return a "" string.
     *
     * @return the servlet context, prefixed with '/', or "" if none configured
     */
    public String getContextPath() {
        String ctx = "";
        final WebServerType ws = getConfig().getWebServer();
        if (ws.isSetContext()) {
            Matcher m = WEB_CONTEXT_CLEANER.matcher(ws.getContext());
            if (m.matches()) {
                ctx = m.group(1);
            }
        }
        if (!StringUtil.nullOrEmpty(ctx)) {
            ctx = "/" + ctx;
        }
        return ctx;
    }

    /**
     * Hacks together a url based on available settings.
     *
     * @return siteURL
     */
    static String guessSiteUrl(WebServerType ws) {
        // The http settings take precedence over ssl. Bind.parse receives a null host and port 80
        // as fallbacks. For http, the proxy host, port and scheme replace the bind values. When no
        // host is known, the local host name is used.
        String scheme, servername;
        int port;
        final int defaultport = 80;

        // set up defaults
        scheme = "http";
        servername = null;
        port = defaultport;

        // fill in settings from either http or ssl
        if (ws.isSetHttp()) {
            HttpServerType http = ws.getHttp();
            scheme = (http.isSetProxyScheme()) ? http.getProxyScheme() : "http";
            final Bind bind = Bind.parse(http.getBind(), servername, port);
            servername = bind.getHost();
            port = bind.getPort();

            if (http.isSetProxyHost()) {
                servername = http.getProxyHost();
            }
            if (http.isSetProxyPort()) {
                port = http.getProxyPort().intValue();
            }

        } else if (ws.isSetSsl()) {
            SslServerType ssl = ws.getSsl();
            scheme = "https";
            final Bind bind = Bind.parse(ssl.getBind(), servername, port);
            servername = bind.getHost();
            port = bind.getPort();
        }

        // fall back to the local host name
        if (servername == null) {
            servername = guessLocalhost();
        }

        // put it all together
        StringBuilder url = new StringBuilder(48);

        url.append(scheme);
        url.append("://");
        url.append(servername);

        if (port > 0) {
            if ((scheme.equalsIgnoreCase("http") && port != 80) ||
                    (scheme.equalsIgnoreCase("https") && port != 443)) {
                url.append(':');
                url.append(port);
            }
        }

        // add context path.
        if (ws.isSetContext()) {
            // The context is appended as written, with a slash added in front if it has none. Only
            // one trailing slash is removed below, so "/foo/" gives ".../foo".
            final String ctx = ws.getContext();
            if (!ctx.startsWith("/")) {
                url.append("/");
            }
            url.append(ctx);
        }

        // clean trailing forward slash.
        char lastc = url.charAt(url.length() - 1);
        if (lastc == '/') {
            url.deleteCharAt(url.length() - 1);
        }

        return url.toString();
    }

    @VisibleForTesting
    static String guessLocalhost() {
        // The host name is lowercased. When it is exactly "localhost", the canonical name is tried
        // instead, which may resolve to a real host name. If the local host cannot be resolved,
        // "localhost" is returned after logging.
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String host = localhost.getHostName().toLowerCase();

            // decide on whether there is a chance that it's a loopback addr
            if (!host.equals("localhost")) {
                return host;
            }

            // it's possibly a loopback that only returns 'localhost' as the name, so use the
            // canonical name instead.
            return localhost.getCanonicalHostName().toLowerCase();

        } catch (UnknownHostException ex) {
            Logs.APP_LOG.error("Exception determining host name", ex);

            return "localhost";
        }
    }

    public void fullShutdown() {
        // Database-side services are stopped before the repositories are shut down.
        closeDB();
        repositoryManager.fullShutdown();
    }

    public void shutDownRepositories() {
        repositoryManager.fullShutdown();
    }

    public void closeDB() {
        // Does nothing unless SpringContext is set up. The scheduler is paused first so no
        // scheduled job starts while the indexers and database are stopping. Any exception ends
        // the remaining steps in the sequence and is logged as a warning, not thrown.
        if (SpringContext.isSetup()) {
            try {
                if (SpringContext.isBeanPresent("quartzManager")) {
                    QuartzManager quartzManager = (QuartzManager) SpringContext.getComponent("quartzManager");
                    quartzManager.pauseScheduler();
                }
                if (SpringContext.isBeanPresent("reviewItemIndexer")) {
                    ReviewItemIndexer indexer = getIndexer();
                    indexer.stop();
                }
                if (crossRepLuceneIndex != null) {
                    Logs.APP_LOG.info("Shutting down cross-repo lucene index");
                    crossRepLuceneIndex.close();
                }
                final WatchManager watchManager = SpringContext.getComponent(WatchManager.class, "watchManager");
                if (watchManager != null) {
                    watchManager.stop();
                }
                if (SpringContext.isBeanPresent("dbControlFactory")) {
                    DBControlFactory dbControlFactory = (DBControlFactory) SpringContext.getComponent("dbControlFactory");
                    // The current database control is stopped only while it reports that it is
                    // running.
                    if (dbControlFactory.getCurrentControl().isRunning()) {
                        dbControlFactory.getCurrentControl().stop();
                    }
                }
            } catch (Exception e) {
                Logs.APP_LOG.warn("problem closing db0: " + e.getMessage(), e);
            }
        }
    }

    private ReviewItemIndexer getIndexer() {
        if (reviewItemIndexer == null) {
            // Looked up once and reused, so later closeDB calls stop the same indexer instance.
            reviewItemIndexer = SpringContext.getComponent(ReviewItemIndexer.class, "reviewItemIndexer");
        }
        return reviewItemIndexer;
    }

    /**
     * Generates a SID if none is set yet, and saves it in the config.
     *
     * @throws com.evbevex.fisheye.config.ConfigException
     *          if something went screwy.
     */
    private void setupSID() throws ConfigException {
        // Returns at once when a SID is already stored. Otherwise a new SID is generated, stored
        // and saved through saveConfig. Any failure, including a failed save, becomes a
        // ConfigException asking for the file to be writable. When configFile is null, saveConfig
        // only warns, so the SID is kept in memory only.
        try {
            LicenseType license = getConfig().getLicense();
            if (license.isSetSID()) {
                return;
            }
            Logs.APP_LOG.debug("Setting SID on first-run.");
            SIDManager sidMgr = new DefaultSIDManager();
            String sid = sidMgr.generateSID();
            Logs.APP_LOG.debug("SID set to " + sid);
            license.setSID(sid);
            saveConfig();
            Logs.APP_LOG.debug("SID saved to config.xml");
        } catch (Exception e) {
            Logs.APP_LOG.info("SID problem", e);
            throw new ConfigException("Problem initializing config file." +
                    "Please make sure this file is writable: " + configFile);
        }
    }

    public CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return crossRepLuceneIndex;
    }

    public void initCrossRepLuceneIndex() throws DbException {
        // Each call creates a new index over the cache directory and replaces the reference
        // closeDB will close.
        crossRepLuceneIndex = new CrossRepLuceneIndex(AppConfig.getCacheDir());
    }

    public boolean isAnonAccessAllowed() {
        // Reads the security element, which cleanupAndUpgrade guarantees exists after a load.
        return configDoc.getConfig().getSecurity().getAllowAnon();
    }

    public boolean isCruAnonAccessAllowed() {
        return configDoc.getConfig().getSecurity().getAllowCruAnon();
    }

    /**
     * Gets the configured backup directory, if there is one.
     *
     * @return the backup directory, or the {@link AppConfig default location} if none is configured.
     */
    public File getBackupDir() {
        // A backup element with a schedule and a non-empty path uses that path. A missing backup
        // element, a missing schedule, or a null or empty path gives the "backup" directory under
        // the instance directory.
        final ConfigDocument.Config cfg = getConfig();
        final BackupType.Schedule schedule;
        if (cfg.isSetBackup()
                && ((schedule = cfg.getBackup().getSchedule()) != null)) {
            final String path = schedule.getPath();
            if (!StringUtil.nullOrEmpty(path)) {
                return new File(path);
            }
        }
        return new File(AppConfig.getInstanceDir(), "backup");
    }
}
