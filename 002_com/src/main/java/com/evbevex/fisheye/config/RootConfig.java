/*
 * Holds the parsed XML configuration document and builds the server's runtime pieces from it.
 * load(File) parses and schema-validates the file, then cleanupAndUpgrade fills in missing
 * elements and moves older settings to their current place in memory, and setupSID may write the
 * file back. start must follow load: it prepares the temp dir, MIME map, database driver, SCM
 * tools, syntax definitions, cross-repository index, repositories, viewcvs mapping and timezone,
 * and opens db0 last. saveConfig rewrites the file through a temporary backup that is restored if
 * writing fails. The configDoc field is the shared state behind nearly every getter, so it must be
 * set by load or setConfig first.
 */
package com.evbevex.fisheye.config;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fecru.util.SafeSAXXMLReaderFactory;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.atlassian.license.DefaultSIDManager;
import com.atlassian.license.SIDManager;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.FishEyeCtl;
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
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryManagement;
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
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.license.LicenseLoader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.rep.CommitNotificationRepositoryListener;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class RootConfig {
  /**
   * Used as the control bind until start replaces it with the control-bind value from the config.
   */
  static public final String DEFAULT_CONTROL_BIND = "127.0.0.1:8078";

  /**
   * a structure to store the viewcvs mapping
   */
  public class ViewCvsRemapper {
    /**
     * Keyed by viewcvs name, valued by repository name; a second add for the same viewcvs name
     * overwrites the first.
     */
    private final Map<String,String> mNameMap = new HashMap<String,String>();
    /**
     * Null means no configured default, so getDefaultRepository falls back to the repository list.
     */
    private String mDefault = null;

    /**
     * Returns the configured default if set; otherwise the name of the first handle from the outer
     * repositoryManager, or "UNKNOWN" when no repositories are loaded.
     */
    public String getDefaultRepository() {
      if (mDefault != null)
        return mDefault;
      List<RepositoryHandle> reps = repositoryManager.getHandles();
      if (reps.isEmpty())
        return "UNKNOWN";
      return reps.get(0).getName();
    }

    void setDefault(String aDefault) {
      mDefault = aDefault;
    }

    /**
     * The repository name comes first in the arguments, but the viewcvs name is the map key.
     */
    void add(String repname, String viewcvsName) {
      mNameMap.put(viewcvsName, repname);
    }

    /**
     * Map a viewcvs-name to a repository name
     * @param viewcvsName viewcvs if it exists
     * @return the mapped name . if no mapping - returns the passed in string
     */
    public String map(String viewcvsName) {
      // Unmapped names pass through unchanged, e.g. map("x") returns "x" when "x" was never added.
      String name = mNameMap.get(viewcvsName);
      if (name != null)
        return name;
      return viewcvsName;
    }
  }

  /**
   * Absolute once load(File) runs; it stays null after setConfig, in which case saveConfig only
   * logs a warning.
   */
  private File configFile = null;
  private ConfigDocument configDoc = null;

  /**
   * Built with this RootConfig when the object is constructed, so it exists before any config is
   * loaded.
   */
  @SuppressWarnings("deprecation")
  private final RepositoryManager repositoryManager = new DefaultRepositoryManager(this);
  /**
   * Stays null until start builds it.
   */
  private CustomFileNameMap customFileNameMap = null;
  /**
   * Filled by parseViewcvsMapper during start.
   */
  private ViewCvsRemapper mViewCvsConfig = new ViewCvsRemapper();
  /**
   * Null until loadLicense or refreshLicenses runs; while null, startRepositories does not run
   * repositories and isFishEye and isCrucible are both false.
   */
  private LicenseInfo mLicense;
  private String mControlBind = DEFAULT_CONTROL_BIND;
  /**
   * Built in start; getDefaultLinker passes it to LinkerFactory, so the cached linker must not be
   * built before start.
   */
  private SyntaxDefinitions mSyntaxDefinitions;
  private UserManager mUserManager;
  private UserProfileManager mUserProfileManager;
  private AdminUserConfig adminUserManager;

  /**
   * Created once in startDB and cleared again in closeDB.
   */
  private CommitNotificationRepositoryListener mCommitNotificationRepositoryListener;
  /**
   * Created on the first startDB call; closeDB closes the database inside it but keeps the handle,
   * so a later startDB reuses it.
   */
  private DB0Handle db0Handle;
  private TimeZone mTimeZone = TimeZone.getDefault();
  /**
   * Cache for the guessed site URL; once computed it is not recomputed, even if the web-server
   * element changes later.
   */
  private String fallbackSiteUrl = null;
  /**
   * Guards defaultLinker, which reloadDefaultLinker clears and getDefaultLinker rebuilds on
   * demand.
   */
  private final Object defaultLinkerLock = new Object();
  private Linker defaultLinker = null;
  private CrossRepLuceneIndex crossRepLuceneIndex;
  private ReviewItemIndexer reviewItemIndexer;

  /**
   * Replaces the document directly, with no validation, cleanup or SID setup, and leaves
   * configFile untouched.
   */
  public void setConfig(ConfigDocument dummyConfig) {
    this.configDoc = dummyConfig;
  }


  /**
   * Loads and validates the config from the given file.
   *
   * @param configFile the config file.
   * @throws java.io.IOException
   * @throws com.evbevex.fisheye.config.ConfigException
   */
  public void load(File configFile)
      throws IOException, ConfigException {
    // Kept absolute so later save and restore steps write to the same file regardless of the
    // working directory.
    this.configFile = configFile.getAbsoluteFile();
    Logs.APP_LOG.info("loading config from file: " + configFile);

    // The error listener appends parse and validation errors here; they are only logged if
    // validation fails.
    List<XmlError> errors = new LinkedList<XmlError>();
    try {
      //
      // parse the config file
      XmlOptions opts = new XmlOptions();
      opts.setErrorListener(errors);   // collect and log on demand
      // Malformed XML throws XmlException here, which the catch below wraps in a ConfigException.
      ConfigDocument doc = parseDocument(configFile, opts);
      // Schema validation with the same options, so its errors land in the same list.
      if (!doc.validate(opts)) {
        // log the xml errors and then throw a ConfigException
        Logs.APP_LOG.error("Errors parsing " + configFile + ":");
        logXmlErrors(errors);
        throw new ConfigException("Error parsing config file (see logs): " +
            configFile);
      }
      // The document overload runs cleanupAndUpgrade and setupSID, which may write the file.
      load(doc);
    } catch (XmlException e) {
      // can't return an XmlException to external callers.
      throw new ConfigException(e);
    }
  }

  /**
   * Re-reads only the timezone from the in-memory config and drops the cached linker so the next
   * getDefaultLinker rebuilds it; the file is not parsed again.
   */
  public void reload() {
    initTimezone(getConfig());
    reloadDefaultLinker();
  }

  /**
   * The stream is closed in finally whether parsing succeeds or throws.
   */
  public static ConfigDocument parseDocument(File configFile, XmlOptions opts) throws XmlException, IOException {
    InputStream in = new FileInputStream(configFile);
    try {
      final ConfigDocument document = parseDocument(in, opts);
      return document;
    } finally {
      in.close();
    }
  }
  
  public static ConfigDocument parseDocument(InputStream in, XmlOptions opts) throws XmlException, IOException {
    // Line numbers let logXmlErrors report where each error is.
    opts.setLoadLineNumbers();
    // Treats elements written without a namespace as belonging to the config schema's namespace,
    // so files that omit it still parse as a ConfigDocument.
    opts.setLoadSubstituteNamespaces(makeExplicitNamespaces());

    // Uses the no-op entity resolver from SafeSAXXMLReaderFactory in place of the parser's default
    // entity resolution.
    opts.setEntityResolver(new SafeSAXXMLReaderFactory().newNoOpEntityResolver());

    return ConfigDocument.Factory.parse(in, opts);
  }

  /**
   * force schema 1 etc.
   */
  public static Map<String, String> makeExplicitNamespaces() {
    // The empty prefix is the default namespace; the same map serves as substitute namespaces on
    // parse and implicit namespaces on save, so the written file does not declare it.
    Map<String, String> nsMap = new HashMap<String, String>();
    nsMap.put("", ConfigDocument.type.getDocumentElementName().getNamespaceURI());
    return nsMap;
  }

  /**
   * Requires configDoc to be set by load or setConfig first.
   */
  public ConfigDocument.Config getConfig() {
    return configDoc.getConfig();
  }

  public ConfigDocument getConfigDocument() {
    return configDoc;
  }

  /**
   * Synchronized so concurrent saves do not interleave; cleanupAndUpgrade runs first, so the
   * written file always has the default elements filled in.
   */
  public synchronized void saveConfig() throws IOException {

    cleanupAndUpgrade(getConfig());

    // A null configFile (setConfig path) or a path that is not a regular file only logs a warning;
    // no exception is thrown.
    if (this.configFile != null && this.configFile.isFile()) {
      XmlOptions opts = new XmlOptions();
      opts.setSaveImplicitNamespaces(makeExplicitNamespaces());

      // May be null if the backup could not be made; the save then goes ahead without a copy to
      // restore from.
      File backup = backupConfigFile();
      boolean savedProperly = true;
      try {
        this.configDoc.save(configFile, opts);
      } catch (IOException e) {
        savedProperly = false;
        if (backup!=null){
          // Restoring runs before the original IOException is rethrown, so the caller still sees
          // the save failure.
          tryRestoreConfigFile(backup);
        }
        throw e;
      } finally {
        // On success the backup is deleted here; on failure the restore methods delete it only
        // when restoring worked, otherwise it stays in the temp dir.
        if ( savedProperly && backup!=null ){
          deleteConfigBackup(backup);
        }
      }
    } else {
      Logs.APP_LOG.warn("Couldn't save config file - not a file.");
    }
  }


  /**
   * here we try our best to reset the previous config file from the backup.
   */
  private void tryRestoreConfigFile(File configBackup) {
    if (configBackup == null) {
      throw new IllegalArgumentException("the config backup file should not be null");
    }

    // Renaming the backup back is tried first; copying its contents is the fallback when rename
    // returns false or throws.
    boolean renameSuccessful = tryRenameRestore(configBackup);
    if (!renameSuccessful) {
      tryCopyRestore(configBackup);
    }

  }

  private boolean tryRenameRestore(File configBackup) {
    boolean result;
    try {
      // A false return and an IOException are both treated as a failed rename.
      result = IOHelper.rename(configBackup, this.configFile);
      if (result) {
        Logs.APP_LOG.info("restored backup config from " + configBackup.getAbsolutePath());
        deleteConfigBackup(configBackup);
      }
    } catch (IOException e) {
      result = false;
      Logs.APP_LOG.error("cannot rename backup config from " + configBackup.getAbsolutePath() +
          " to " + this.configFile.getAbsolutePath());
    }
    return result;
  }

  private void deleteConfigBackup(File configBackup) {
    if (configBackup == null) {
      throw new IllegalArgumentException("config backup cannot be null");
    }
    // A failed delete is only logged, never thrown.
    if (!configBackup.delete()) {
      Logs.APP_LOG.warn("could not delete backup config file " + configBackup.getAbsolutePath());
    }
  }

  private void tryCopyRestore(File configBackup) {
    try {
      // Overwrites the config file with the backup contents; an IOException is logged and
      // swallowed so the caller's original save error is what propagates.
      IOHelper.copy(configBackup, this.configFile);
      Logs.APP_LOG.info("restored backup config from " + configBackup.getAbsolutePath());
      deleteConfigBackup(configBackup);
    } catch (IOException e) {
      Logs.APP_LOG.error("could not restore backup config from " + configBackup.getAbsolutePath());
    }
  }

  /**
   * Create a temporary backup of the existing config file.
   *
   * @return an File object representing the backup config file,
   *         or null if it was not created.
   */
  private File backupConfigFile() {
    File backup = null;
    // If the application temp dir is not a directory, null is passed and createTempFile uses
    // java.io.tmpdir, which start points at that same dir.
    File fisheyeTempDir = AppConfig.getTempDir();
    File tempDir = fisheyeTempDir.isDirectory() ? fisheyeTempDir : null;
    try {
      // Produces a name of the form config<random>bak, since the suffix has no leading dot.
      backup = File.createTempFile("config", "bak", tempDir);
      IOHelper.copy(this.configFile, backup);
    } catch (IOException e) {
      // backup is null only when createTempFile itself failed, so the logged path is empty in that
      // case.
      String path = backup == null ? "" : backup.getAbsolutePath();
      Logs.APP_LOG.error("cannot create backup file " + path+':'+e);
      backup = null;
    }
    return backup;
  }

  private void logXmlErrors(List<XmlError> errors) {
    for (XmlError error : errors) {
      String location = "";
      if (error.getSourceName() != null) {
        location += "in " + error.getSourceName() + " ";
      }

      int line = error.getLine();
      int col = error.getColumn();
      if (line != -1) {
        location += "at line " + line + ((col == -1) ? ":" : ":" + col + ":") + " ";
      }


      Logs.APP_LOG.error(location + error.getMessage());
    }
  }

  /**
   * this may be extended to add upgrade to the default fisheye
   *
   * @param doc config doc.
   * @throws ConfigException if it fails.
   */
  public void load(ConfigDocument doc) throws ConfigException, IOException {
    // The field is set before cleanup because setupSID reads the license through getConfig and may
    // call saveConfig, both of which use configDoc.
    this.configDoc = doc;
    ConfigDocument.Config config = doc.getConfig();
    // Changes are made only in memory here; they reach disk when setupSID or a later saveConfig
    // writes the file.
    cleanupAndUpgrade(config);
    setupSID();
  }

  /**
   * configDoc contains all the available config info
   * this method sets up fisheye use that config data
   *
   * @throws ConfigException.
   */
  public void start() throws ConfigException, IOException, DbException {
    // Assumes load or setConfig has already supplied configDoc.
    ConfigDocument.Config config = configDoc.getConfig();
    if (config.isSetAppHome()) {
      Logs.APP_LOG.warn("The <app-home> config element is deprecated (and ignored), please remove it");
    }
    // Missing home or instance directories only log warnings; start carries on.
    if (!AppConfig.getAppHome().isDirectory()) {
      Logs.APP_LOG.warn("could not find application directory " + AppConfig.getAppHome());
    }
    if (!AppConfig.getInstanceDir().isDirectory()) {
      Logs.APP_LOG.warn("could not find instance directory " + AppConfig.getInstanceDir());
    }
    WebServerType webServer = configDoc.getConfig().getWebServer();
    // Checked before anything is set up, so a config with no connector fails without side effects.
    if (!webServer.isSetHttp() && !webServer.isSetAjp13() && !webServer.isSetSsl())
      throw new ConfigException("At least one of <http>, <ssl> or <ajp13> elements is required in a <webserver> element.");

    File tmpDir = AppConfig.getTempDir();

    // The mkdirs result is not checked; setting java.io.tmpdir is JVM-wide, so later
    // createTempFile calls with a null dir use this directory.
    tmpDir.mkdirs();
    System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath());

    // The text-for-extensionless-files flag is read from the review element of the current config.
    customFileNameMap = new CustomFileNameMap(handleFileWithoutExtensionAsText());
    customFileNameMap.loadConfig(AppConfig.getAppHome(), AppConfig.getInstanceDir());


    // Driver jars are added to the class loader before repositories load and before the database
    // starts.
    setupDBDriver(config);

    setSCMConfigInfo(config);

    // Syntax definitions must exist before repositoryManager.load and before any linker is built.
    mSyntaxDefinitions = makeSyntaxDefinitions();
    
    // The index is created before repositories load and purged after, so the purge sees the names
    // of the loaded repositories.
    initCrossRepLuceneIndex();

    //
    // now configure the inner components in the order they require
    // The next set of calls require above things to be done first
    repositoryManager.load(config);

    cleanCrossRepLuceneIndex();

    parseViewcvsMapper(config);
    // Replaces the default control bind with the configured value.
    mControlBind = config.getControlBind();

    initTimezone(config);

    // now start the DB, after the repositories are loaded
    startDB();

  }

  /**
   * Only a database element whose connection sets a driver source is considered, and only the
   * value handled by the switch adds jars; other values do nothing here.
   */
  public void setupDBDriver(ConfigDocument.Config config) {
    if (config.isSetDatabase()) {
      DatabaseType databaseConfig = config.getDatabase();
      ConnectionType connectionConfig = databaseConfig.getConnection();
      if (connectionConfig.isSetDriverSource()) {
        final DriverSource.Enum driverSource = connectionConfig.getDriverSource();
        switch (driverSource.intValue()) {
          // bundled driver source
          case 2:
            // Adds the matching driver jars from the bundled driver directory to
            // FishEyeCtl.CLASSLOADER.
            addBundledDBDriver(FishEyeCtl.CLASSLOADER, DBType.getForDatabaseType(databaseConfig.getType()));
            break;
        }
      }
    }
  }

  public static void addBundledDBDriver(FishEyeClassLoader fcl, DBType dbType) {
    // A null DBType is skipped with no log message.
    if (dbType != null) {
      try {
        dbType.addDriverJars(fcl, AppConfig.getBundledDriverDir());
      } catch (MalformedURLException e) {
        // A bad jar URL is logged, not rethrown, so startup continues without the bundled driver.
        Logs.APP_LOG.error("Unable to add bundled db driver for database type " + dbType + " to configuration");
      }
    }

  }

  private void setSCMConfigInfo(ConfigDocument.Config config) {
    // setup the svn config info
    SvnLoader.setup(config.getSvnConfig());

    // setup the p4 config info
    if (config.isSetP4Config() && config.getP4Config().isSetP4Location()) {
      // A ConfigException from locating the p4 executable is logged and does not stop startup.
      try {
        P4Exec.setupExecutable(config.getP4Config().getP4Location());
      } catch (ConfigException e) {
        Logs.APP_LOG.error(e);
      }
    }
  }

  /**
   * Lists the instance dir's syntax folder before the app home's; when both paths are equal the
   * folder is listed once.
   */
  private SyntaxDefinitions makeSyntaxDefinitions() {
    List<File> dirs = new LinkedList<File>();
    File customDir = new File(AppConfig.getInstanceDir(), "syntax");
    File defaultDir = new File(AppConfig.getAppHome(), "syntax");
    if (customDir.equals(defaultDir))
      dirs.add(defaultDir);
    else {
      dirs.add(customDir);
      dirs.add(defaultDir);
    }
    return new SyntaxDefinitions(dirs);
  }

  /**
   * Sets the system default TZ, and then uses any <tt>timezone</tt> setting in the config.xml.
   */
  private void initTimezone(ConfigDocument.Config config) {
    // first, setup the application's default.
    mTimeZone = TimeZone.getDefault();

    // then, check config for override.
    if (config.isSetTimezone()) {
      String tzid = config.getTimezone();

      // Only IDs in DateHelper.AVAILABLE_TIMEZONE_IDS are accepted; any other ID is logged at
      // debug and the default is kept.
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

  /**
   * Refreshes license information, but does not start/stop repositories.
   */
  public void refreshLicenses() {
    // Passes the current license to the loader, which returns the license to keep; repositories
    // are not started or stopped here.
    LicenseLoader loader = new LicenseLoader(getConfig());
    mLicense = loader.updateLicensesFromXml(mLicense);
  }

  /**
   * Loads application license for a fresh start.
   * <p/>
   * Completely validates any existing license, and throws it away if it doesn't pass the test.
   */
  public void loadLicense() {
    LicenseLoader loader = new LicenseLoader(getConfig());
    // Replaces any existing license with the loader's validated result.
    mLicense = loader.loadAndValidate();
  }

  /**
   * @deprecated as a spring bean...
   */
  @Deprecated
  public RepositoryManager getRepositoryManager() {
    return repositoryManager;
  }


  public void startRepositories() {
    // Without a license repositories are not run; the warning is logged only once initial setup
    // has been done.
    if (mLicense != null) {
      repositoryManager.runRepositories();
    } else if (getAdminConfig().haveDoneInitialSetup()) {
      Logs.APP_LOG.warn("No license info available, not starting FishEye repositories.");
    }
  }

  public LicenseInfo getLicense() {
    return mLicense;
  }

  /**
   * Both this and isCrucible are false when no license is loaded.
   */
  public boolean isFishEye() {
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

  /**
   * Mappings are added to the existing remapper; the default repository is only set when
   * defaultrep is present.
   */
  private void parseViewcvsMapper(ConfigDocument.Config config) {
    if (config.isSetViewcvsUrlMapper()) {
      ViewcvsUrlMapperType mapper = config.getViewcvsUrlMapper();
      if (mapper.isSetDefaultrep())
        mViewCvsConfig.setDefault(mapper.getDefaultrep());
      for (ViewcvsUrlMapperType.Map mapping : mapper.getMapArray()) {
        mViewCvsConfig.add(mapping.getRep(), mapping.getViewcvsname());
      }
    }

  }

  public SyntaxDefinitions getSyntaxDefinitions() {
    return mSyntaxDefinitions;
  }

  /**
   * Clearing under the lock makes the next getDefaultLinker build a fresh linker.
   */
  public void reloadDefaultLinker() {
    synchronized (defaultLinkerLock) {
      defaultLinker = null;
    }
  }

  public Linker getDefaultLinker() {
    // Uses the linker element from the current repository defaults.
    return getDefaultLinker(getConfig().getRepositoryDefaults().getLinker());
  }

  /**
   * The argument is used only when no linker is cached; later calls return the cached linker even
   * if given a different LinkerType.
   */
  public Linker getDefaultLinker(LinkerType defaults) {
    synchronized (defaultLinkerLock) {
      if (defaultLinker == null) {
        defaultLinker = LinkerFactory.createDefaultRepositoryLinker(defaults, mSyntaxDefinitions);
      }
      return defaultLinker;
    }
  }

  public boolean isApiEnabled() {
    // Reads the enabled flag of the api element, so that element must be present in the config.
    return getConfig().getApi().getEnabled();
  }

  public CustomFileNameMap getRawMimeMap() {
    return customFileNameMap;
  }

  /**
   * @return True if files without extensions should be treated as text by default.
   */
  public boolean handleFileWithoutExtensionAsText() {
    // Returns true only when the review element exists and its flag is both set and true; a
    // missing review element gives false.
    if (!getConfig().isSetReview()) {
      return false;
    }

    ReviewType review = getConfig().getReview();
    return review.isSetFileWithoutExtensionAsText() && review.getFileWithoutExtensionAsText();
  }

  /**
   * Order matters: security is created before system admins read it, the license element before
   * the evaluation check, and repository defaults before each repository's permissions are derived
   * from them. Runs on every load and before every save, so each step only adds what is missing or
   * moves old settings once.
   */
  protected void cleanupAndUpgrade(ConfigDocument.Config config) {
    initConfigSecurity(config);
    initConfigSysAdmins(config);
    initConfigLicense(config);
    initConfigDefaults(config);
    initConfigRepositories(config);
    initConfigWebServer(config);
    initConfigCheckForUpdates(config);
    initConfigSnippet(config);
    initConfigLicenseEval(config);
    initConfigRepoManagement(config);
    upgradeCrowdResyncGroups(config);
  }

	/**
	 * upgrades to latest crowd auth config
   */
  private void upgradeCrowdResyncGroups(ConfigDocument.Config config) {
    // Moves a single resync-groups value into a resync-groups-list of group elements and unsets
    // the old attribute, so the move happens only once.
    if (config.isSetSecurity()) {
      final SecurityType security = config.getSecurity();
      if (security.isSetCrowd()) {
        CrowdAuthConfigType crowdAuth = security.getCrowd();
        if (crowdAuth.isSetResyncGroups()) {
          // MOVE resync-groups to resync-groups-list/group
          GroupListType groupList = GroupListType.Factory.newInstance();
          groupList.setGroupArray(ConfigUtil.createGroupArray(crowdAuth.getResyncGroups()));
          crowdAuth.setResyncGroupsList(groupList);
          crowdAuth.unsetResyncGroups();
        }
      }
    }
  }

  /**
   * Ensures the repository management element and its repositories-root directory exist.
   */
  private void initConfigRepoManagement(ConfigDocument.Config config) {
    // Adds the element when absent; a blank root falls back to the instance dir's managed-repos
    // folder, whose absolute path is written into the config.
    RepositoryManagement repoMgmt = config.getRepositoryManagement();
    if (repoMgmt == null) {
      repoMgmt = config.addNewRepositoryManagement();
    }

    String rootPath = repoMgmt.getRepositoriesRoot();
    File repositoriesRoot;
    if (StringUtils.isBlank(rootPath)) {
      repositoriesRoot = new File(AppConfig.getInstanceDir(), "managed-repos");
      repoMgmt.setRepositoriesRoot(repositoriesRoot.getAbsolutePath());
    } else {
      repositoriesRoot = new File(rootPath);
    }

    // mkdir creates only the last path component, so the parent must already exist; failure is
    // logged, not thrown.
    if (!repositoriesRoot.exists()) {
      if (!repositoriesRoot.mkdir()) {
        Logs.APP_LOG.error("Could not create directory at " + repositoriesRoot.getAbsolutePath()
            + ". Please update the repositories-root attribute in config.xml to a directory that FishEye can write to.");
      }
    } else if (!repositoriesRoot.isDirectory()) {
      Logs.APP_LOG.error(repositoriesRoot.getAbsolutePath() + " is not a directory!" +
          "Please update the repositories-root attribute in config.xml to a directory that FishEye can write to.");
    }
  }

  /**
   * Ensures the config file makes the FishEye evaluation permanent.
   *
   * @param config the config file.
   */
  private void initConfigLicenseEval(ConfigDocument.Config config) {
    // When only a Crucible license is present and it is an evaluation, the FishEye license text is
    // set to "Evaluation"; a RuntimeException while reading the license is logged and the config
    // is left as it was.
    if (config.isSetLicense()) {
      LicenseType license = config.getLicense();
      if (license.isSetCrucible() && !license.isSetFisheye()) {
        // Crucible installed, FishEye is not
        try {
          LicenseHolder licenseHolder = LicenseHolder.makeFishEyeCrucibleLicense(null, license.getCrucible());
          if (licenseHolder.hasCrucible() && licenseHolder.getCrucibleLicense().isEvaluation()) {
            license.setFisheye("Evaluation");
          }
        } catch (RuntimeException e) {
          Logs.APP_LOG.warn("Failed to convert Crucible evaluation", e);
        }
      }
    }
  }

  /**
   * Adds an empty snippet element so later reads find one.
   */
  private void initConfigSnippet(ConfigDocument.Config config) {
    if (!config.isSetSnippet())
      config.addNewSnippet();
  }

  /**
   * Adds an empty check-for-updates element so later reads find one.
   */
  private void initConfigCheckForUpdates(ConfigDocument.Config config) {
    if (!config.isSetCheckForUpdates())
      config.addNewCheckForUpdates();
  }

  /**
   * A newly created security element allows anonymous access; an existing element keeps its
   * allow-anon value.
   */
  private void initConfigSecurity(ConfigDocument.Config config) {
    if (!config.isSetSecurity()) {
      SecurityType sec = config.addNewSecurity();
      sec.setAllowAnon(true);
    }
    SecurityType sec = config.getSecurity();

    if (!sec.isSetAvatar()) {
      sec.addNewAvatar();
    }
    AvatarType avatarType = sec.getAvatar();
    // With none of disabled, internal or url chosen, avatars default to disabled.
    if (!avatarType.isSetDisabled() && !avatarType.isSetInternal() && !avatarType.isSetUrl()) {
      avatarType.addNewDisabled();
    }


    // The built-in element is added with signup enabled only when it is absent; placeOnNewLine
    // sets the indentation depth used when the file is written.
    if (!sec.isSetBuiltIn()) {
      BuiltInConfigType bi = sec.addNewBuiltIn();
      XmlbeansUtil.placeOnNewLine(bi, 2);

      SignupType signup = bi.addNewSignup();
      XmlbeansUtil.placeOnNewLine(signup, 3);
      signup.setEnabled(true);
    }
  }


  /**
   * Relies on initConfigSecurity having run, since the security element is used without a null
   * check.
   */
  private void initConfigSysAdmins(ConfigDocument.Config config) {
    SecurityType security = config.getSecurity();
    if (!security.isSetAdmins())
      security.addNewAdmins();

    Admins admins = security.getAdmins();
    if (!admins.isSetSystemAdmins())
      admins.addNewSystemAdmins();


    SystemAdmins sysAdmins = admins.getSystemAdmins();
    if (sysAdmins.getUserArray() == null)
      sysAdmins.setUserArray(new String[0]);

    if (sysAdmins.getUserArray() == null)
      sysAdmins.setUserArray(new String[0]);

  }

  /**
   * Adds an empty license element so the SID and license steps that follow have somewhere to
   * write.
   */
  private void initConfigLicense(ConfigDocument.Config config) {
    if (!config.isSetLicense()) {
      LicenseType node = config.addNewLicense();
      XmlbeansUtil.placeOnNewLine(node, 1);
    }
  }

  /**
   * Assumes the repository-defaults element exists; fills in security, an enabled text indexer,
   * enabled watches, plain commit message syntax and enabled changeset discussions when missing.
   */
  protected void initConfigDefaults(ConfigDocument.Config config) {
    RepositoryDefaultsType defaults = config.getRepositoryDefaults();

    if (!defaults.isSetSecurity())
      defaults.addNewSecurity();
    if (!defaults.isSetTextIndexer()) {
      TextIndexerType ti = defaults.addNewTextIndexer();
      ti.setEnabled(true);
    }
    if (!defaults.isSetWatches()) {
      WatchType wt = defaults.addNewWatches();
      wt.setEnabled(true);
    }

    if (!defaults.isSetCommitMessageSyntax())
      defaults.addNewCommitMessageSyntax().setSyntax(CommitMessageSyntaxType.Syntax.PLAIN);

    if (!defaults.isSetChangesetDiscussions()) {
      defaults.addNewChangesetDiscussions().setEnabled(true);
    }

    RepSecurityType defSec = defaults.getSecurity();

    // Defaults allow anonymous read unless stated otherwise.
    if (!defSec.isSetAllowAnon())
      defSec.setAllowAnon(true);
    if (!defSec.isSetRequiredGroups())
      defSec.addNewRequiredGroups();
    // Logged-in access defaults to true only when anonymous access is off and no groups are
    // required; e.g. allow-anon false with no groups gives true, allow-anon true gives false.
    if (!defSec.isSetAllowLoggedIn()) {
      boolean noRequiredGroups = defSec.getRequiredGroups().sizeOfGroupArray() == 0;
      defSec.setAllowLoggedIn(!defSec.getAllowAnon() && noRequiredGroups);
    }

    if (!defaults.getSecurity().isSetAllowAnonWrite()) {
      defaults.getSecurity().setAllowAnonWrite(false);
    }
    // Logged-in write defaults to true when either read flag is on, e.g. allow-anon true with
    // allow-logged-in false still gives true.
    if (!defaults.getSecurity().isSetAllowLoggedInWrite()) {
      defaults.getSecurity().setAllowLoggedInWrite(defSec.getAllowLoggedIn() || defSec.getAllowAnon());
    }

    // Copies each read group's name into the new write-group list.
    if (!defSec.isSetRequiredWriteGroups()) {
      // if the write ones not set then make them the same as the read ones
      defSec.addNewRequiredWriteGroups();
      for (GroupType requiredGroup : defSec.getRequiredGroups().getGroupArray()) {
        GroupType group = defSec.getRequiredWriteGroups().addNewGroup();
        group.setName(requiredGroup.getName());
      }
    }
  }

  /**
   * Sorting with RepositoryTypeComparator keeps the saved order stable, and findPosition relies on
   * the array being in this order.
   */
  protected void initConfigRepositories(ConfigDocument.Config config) {
    // sort the rep array so we remain constant on saving
    RepositoryType[] unsorted = config.getRepositoryArray();
    Arrays.sort(unsorted, RepositoryTypeComparator.INSTANCE);
    config.setRepositoryArray(unsorted);

    // The loop walks the array as now stored in the document.
    RepositoryType[] reps = config.getRepositoryArray();
    for (RepositoryType rep : reps) {
      // Security must exist before cleanAndUpgradeRepositoryPermissions reads it.
      if (!rep.isSetSecurity()) {
        rep.addNewSecurity();
        XmlbeansUtil.placeOnNewLine(rep.getSecurity(), 6);
      }
      // cleanup and upgrade
      cleanAndUpgradeRepositoryPermissions(config.getRepositoryDefaults(), rep);
      if (rep.isSetSvn() && !rep.getSvn().isSetSymbolic())
        rep.getSvn().addNewSymbolic();

      // parse the url to see if there is a username password and leave it
      String url = null;
      if(rep.isSetGit()){
        url = rep.getGit().getLocation();
      }else if(rep.isSetHg()){
        url = rep.getHg().getLocation();
      }
      if(!StringUtil.nullOrEmpty(url) && UrlUtils.isUrl(url)){
        UrlUtils.UrlDetails urlDetails = UrlUtils.parse(url);
        if(!StringUtil.nullOrEmpty(urlDetails.password)){
          // we have a password so strip from url and add it to the password auth field after removing it from the URL
          url = UrlUtils.addAuthentication(urlDetails.protocol + urlDetails.simpleUrl, urlDetails.username);
          String password = urlDetails.password;

          if(rep.isSetGit()){
            rep.getGit().setLocation(url);
            // An existing password-auth element is not overwritten; the URL's password is then
            // dropped from the location only.
            if(!rep.getGit().isSetPasswordAuth()){
              rep.getGit().addNewPasswordAuth().setPassword(password);
            }
          }else if(rep.isSetHg()){
            rep.getHg().setLocation(url);
            if(!rep.getHg().isSetPasswordAuth()){
              rep.getHg().addNewPasswordAuth().setPassword(password);
            }
          }

        }
      }
    }
  }


  /**
   * Adds empty read and write group lists when missing, computes use-defaults once when it is
   * absent, then normalises the rules so that anonymous access outranks logged-in access, which
   * outranks groups.
   */
  private void cleanAndUpgradeRepositoryPermissions(RepositoryDefaultsType repositoryDefaults, RepositoryType rep) {
    RepSecurityType repSec = rep.getSecurity();
    if (!repSec.isSetRequiredGroups()) {
      repSec.addNewRequiredGroups();
    }
    if (!repSec.isSetRequiredWriteGroups()) {
      repSec.addNewRequiredWriteGroups();
    }
    // upgrade existing config to including a new boolean for useDefaults.
    boolean useDefaults;
    if (!repSec.isSetUseDefaults()) {
      // Unset allow-anon means the repository left anonymous access to the defaults.
      boolean anonAccessWasDelegatedToDefaults = !repSec.isSetAllowAnon();
      boolean defaultsAllowAnonAccess = repositoryDefaults.getSecurity().getAllowAnon();
      boolean requiredGroupsAreSet = repSec.getRequiredGroups().getGroupArray().length > 0;
      if (anonAccessWasDelegatedToDefaults) {
        if (requiredGroupsAreSet) {
          // With groups listed and anon delegated, use-defaults simply follows the defaults'
          // allow-anon.
          if (defaultsAllowAnonAccess) {
            useDefaults = true;
          } else {
            useDefaults = false;
          }
        } else {
          useDefaults = true;
        }
      } else {
        if (repSec.getAllowAnon()) {
          useDefaults = false;
        } else if (requiredGroupsAreSet) {
          useDefaults = false;
        } else if (defaultsAllowAnonAccess) {
          // E.g. repository allow-anon false with no groups, defaults allow anon with group dev:
          // use-defaults becomes false and the repository takes group dev; with no default groups
          // it allows logged-in users instead.
          useDefaults = false;
          if (repositoryDefaults.getSecurity().getRequiredGroups().sizeOfGroupArray() > 0) {
            repSec.getRequiredGroups().setGroupArray(repositoryDefaults.getSecurity().getRequiredGroups().getGroupArray());
          } else {
            repSec.setAllowLoggedIn(true);
          }
        } else {  // anon is false so to be logged in we set to default
          useDefaults = true;
        }
      }
      repSec.setUseDefaults(useDefaults);
    }

    // Using defaults clears every repository-level read and write setting so only the defaults
    // apply.
    if (repSec.getUseDefaults()) {
      // if we are set to use defaults then make sure everything is setting false or empty
      repSec.setAllowAnon(false);
      repSec.setAllowLoggedIn(false);
      repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
      repSec.setAllowAnonWrite(false);
      repSec.setAllowLoggedInWrite(false);
      repSec.getRequiredWriteGroups().setGroupArray(new GroupType[0]);
    }

    // read settings
    if (repSec.getAllowAnon()) {
      // if anon is allowed then logged in and required groups is set to default
      repSec.setAllowLoggedIn(false);
      // Anonymous read makes logged-in and group rules redundant, e.g. allow-anon true,
      // allow-logged-in true, groups [a] becomes allow-logged-in false with no groups; the else
      // branch writes allow-anon false explicitly.
      repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
    } else {
      // allow logged in and required groups can be used if anon is false.
      repSec.setAllowAnon(false);
    }

    // Logged-in read makes the group list redundant, so it is emptied; otherwise allow-logged-in
    // is written as false explicitly.
    if (repSec.getAllowLoggedIn()) {
      // if logged in is allowed then required groups set to default
      repSec.getRequiredGroups().setGroupArray(new GroupType[0]);
    } else {
      // required groups can be used if logged in is false.
      repSec.setAllowLoggedIn(false);
    }


    // write settings
    if (repSec.getAllowAnonWrite()) {
      // if anon is allowed then logged in and required groups is set to default
      repSec.setAllowLoggedInWrite(false);
      // Same rule as for reads: anonymous write clears logged-in write and the write groups.
      repSec.getRequiredWriteGroups().setGroupArray(new GroupType[0]);
    } else {
      // allow logged in and required groups can be used if anon is false.
      repSec.setAllowAnonWrite(false);
    }

    // Logged-in write empties the write groups; otherwise allow-logged-in-write is written as
    // false explicitly.
    if (repSec.getAllowLoggedInWrite()) {
      // if logged in is allowed then required groups set to default
      repSec.getRequiredWriteGroups().setGroupArray(new GroupType[0]);
    } else {
      // required groups can be used if logged in is false.
      repSec.setAllowLoggedInWrite(false);
    }
  }

  /**
   * Inserts at the sorted position and returns that index; the file is not saved here. If the
   * comparator places B between A and C in [A, C], B lands at index 1.
   */
  public synchronized int addRepositoryType(RepositoryType repository) {
    int idx = findPosition(repository);
    getConfig().insertNewRepository(idx);
    getConfig().setRepositoryArray(idx, repository);
    return idx;
  }

  /**
   * Returns the first index whose entry sorts after the new one, or the array length; an entry
   * that compares equal goes after existing equal entries.
   */
  private int findPosition(RepositoryType repository) {
    Comparator<RepositoryType> c = RepositoryTypeComparator.INSTANCE;
    RepositoryType[] reps = getConfig().getRepositoryArray();
    for (int i = 0; i < reps.length; i++) {
      if (c.compare(repository, reps[i]) < 0)
        return i;
    }
    return reps.length;
  }

  /**
   * Returns the element held in the document at idx.
   */
  public RepositoryType getRepositoryType(int idx) {
    // do not allow this to be mutated accidentally
    // use add methods so the config gets written
    return getConfig().getRepositoryArray(idx);
  }

  /**
   * Moves context and thread limits from the http and ajp13 elements up to the web-server element;
   * a value already on web-server wins and the connector's copy is removed with a warning.
   */
  private void initConfigWebServer(ConfigDocument.Config config) {
    WebServerType ws = config.getWebServer();
    // Null when the http element is absent, hence the null checks below.
    HttpServerType wsHttp = ws.getHttp();

    // move http/context and http/max-threads up to webserver if only set in one place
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
      // E.g. http max-threads 50 with none on web-server moves 50 up; because http is handled
      // before ajp13, an ajp13 value is then ignored with a warning.
      if (wsHttp.isSetMaxThreads()) {
        if (ws.isSetMaxThreads())
          Logs.APP_LOG.warn("max-threads in <http> ignored since it is set in <web-server>");
        else
          ws.setMaxThreads(wsHttp.getMaxThreads());
        wsHttp.unsetMaxThreads();
      }
      if (wsHttp.isSetMinThreads()) {
        if (ws.isSetMinThreads())
          Logs.APP_LOG.warn("min-threads in <http> ignored since it is set in <web-server>");
        else
          ws.setMinThreads(wsHttp.getMinThreads());
        wsHttp.unsetMinThreads();
      }
    }
    if (ws.isSetAjp13()) {
      Ajp13ServerType ajp13 = ws.getAjp13();
      if (ajp13.isSetMaxThreads()) {
        if (ws.isSetMaxThreads())
          Logs.APP_LOG.warn("max-threads in <ajp13> ignored since it is set in <web-server>");
        else
          ws.setMaxThreads(ajp13.getMaxThreads());
        ajp13.unsetMaxThreads();
      }
      if (ajp13.isSetMinThreads()) {
        if (ws.isSetMinThreads())
          Logs.APP_LOG.warn("min-threads in <ajp13> ignored since it is set in <web-server>");
        else
          ws.setMinThreads(ajp13.getMinThreads());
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

  /**
   * Each call wraps the current config in a new AdminConfig.
   */
  public AdminConfig getAdminConfig() {
    return new AdminConfig(getConfig());
  }

  /**
   * @deprecated as a spring bean...
   */
  @Deprecated
  public UserManager getUserManager() {
    // Looked up from Spring on first use and cached once non-null; setUserManager can replace it.
    if (mUserManager == null) {
      mUserManager = SpringContext.getComponentByClass(UserManager.class);
    }
    return mUserManager;
  }

  public void setUserManager(UserManager userManager) {
    mUserManager = userManager;
  }

  /**
   * @deprecated as a spring bean...
   */
  @Deprecated
  public UserProfileManager getUserProfileManager() {
    if (mUserProfileManager == null) {
      mUserProfileManager = SpringContext.getComponentByClass(UserProfileManager.class);
    }
    return mUserProfileManager;
  }

  /**
   * @deprecated as a spring bean...
   */
  @Deprecated
  public WatchManager getWatchManager() {
    // Not cached; every call looks the bean up again.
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

  public CommitNotificationRepositoryListener getCommitNotificationRepositoryListener() {
    return mCommitNotificationRepositoryListener;
  }

  public String getProductName() {
    if (isCrucibleOnly())
      return "Crucible";
    else if (isFishEyeOnly())
      return "FishEye";
    else
      return "FishEye and Crucible";
  }

  /**
   * @return The site-url property from the config.xml without trailing slashes, or a value
   *         guessed from the web server config if it is not set.
   */
  public String getSiteURL() {
    WebServerType ws = getConfig().getWebServer();
    if (ws.isSetSiteUrl()) {
      String siteUrl = ws.getSiteUrl().trim();
      while (siteUrl.endsWith("/"))
        siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
      return siteUrl;
    }
    if (fallbackSiteUrl == null)
      fallbackSiteUrl = guessSiteUrl(ws);
    return fallbackSiteUrl;
  }

  private static final Pattern WEB_CONTEXT_CLEANER = Pattern.compile("^/*(.*?)/*\\*?$");

  /**
   * @return FE context path from config (and cleaned) or the empty string
   */
  public String getContextPath() {
    // E.g. context "fisheye/" gives "/fisheye"; an unset or all-slash context gives the empty
    // string.
    String ctx = "";
    WebServerType ws = getConfig().getWebServer();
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
   * An http connector takes precedence over ssl; proxy scheme, host and port override the http
   * bind. Bind.parse receives the current host (null) and port (80), the latter even for ssl.
   */
  static String guessSiteUrl(WebServerType ws) {
    String scheme = "http";
    String servername = null;
    int port = 80;

    if (ws.isSetHttp()) {
      HttpServerType http = ws.getHttp();
      // defaults
      scheme = http.isSetProxyScheme() ? http.getProxyScheme() : "http";
      // from http bind
      Bind bind = Bind.parse(http.getBind(), servername, port);
      servername = bind.getHost();
      port = bind.getPort();
      // or from proxy host and port
      if (http.isSetProxyHost()) {
        servername = http.getProxyHost();
      }
      if (http.isSetProxyPort()) {
        port = http.getProxyPort().intValue();
      }
    } else if (ws.isSetSsl()) {
      SslServerType ssl = ws.getSsl();
      scheme = "https";
      Bind bind = Bind.parse(ssl.getBind(), servername, port);
      servername = bind.getHost();
      port = bind.getPort();
    }

    if (servername == null) {
      // Used when neither the bind nor a proxy host supplied a host name.
      servername = guessLocalhost();
    }

    StringBuilder url = new StringBuilder(48);
    url.append(scheme).append("://").append(servername);
    if (port > 0 && (scheme.equalsIgnoreCase("http") && port != 80 ||
        (scheme.equalsIgnoreCase("https") && port != 443))) {
      url.append(':').append(port);
    }

    if (ws.isSetContext()) {
      String ctx = ws.getContext();
      if (!ctx.startsWith("/")) url.append("/");
      url.append(ctx);
    }
    char lastc = url.charAt(url.length() - 1);
    if (lastc == '/') url.deleteCharAt(url.length() - 1);

    return url.toString();
  }

  /**
   * Guesses a localhost host name.
   * <p/>
   * Called when a site-URL cannot be gleaned from other configuration elements.
   *
   * @return "localhost" if we can't even find a local address.
   */
  static String guessLocalhost() {
    // The host name is lower-cased; any exception, not only UnknownHostException, falls back to
    // "localhost".
    try {
      return InetAddress.getLocalHost().getHostName().toLowerCase();
    }
    catch (Exception ex) {
      return "localhost";
    }
  }

  /**
   * closes the DB and then shuts down the repositories.
   */
  public void fullShutdown() {
    // The database side is closed before repositories are shut down.
    closeDB();
    repositoryManager.fullShutdown();
  }

  /**
   * With Spring set up: pauses Quartz, stops the review indexer, closes the cross-repository index
   * and stops the watch manager; the first exception is logged and skips the remaining steps in
   * that block. The listener reset and db0 close always run.
   */
  public void closeDB() {
    if (SpringContext.isSetup()) {
      try {
        if (SpringContext.isBeanPresent("quartzManager")) {
          QuartzManager quartzManager = (QuartzManager) SpringContext.getComponent("quartzManager");
          quartzManager.pauseScheduler();
        }
        ReviewItemIndexer indexer = getIndexer();
        indexer.stop();

        if (crossRepLuceneIndex != null) {
          crossRepLuceneIndex.close();
        }

        WatchManager watchManager = SpringContext.getComponentByClass(WatchManager.class);
        if (watchManager != null) {
          watchManager.stop();
        }
      } catch (Exception e) {
        Logs.APP_LOG.warn("problem closing db0: " + e.getMessage(), e);
      }
    }


    mCommitNotificationRepositoryListener = null;
    closeDB0();
  }

  private void closeDB0() {
    // Closes the database inside a write callback on the handle; close errors are logged, and the
    // handle itself is kept.
    if (db0Handle != null) {
      db0Handle.write(new DB0Handle.Writer<Void>() {
        public Void write(InfinityDbHandle db) {
          if (db != null) {
            try {
              db.close();
            } catch (IOException e) {
              Logs.APP_LOG.warn("problem closing db0 " + e.getMessage(), e);
            }
          }
          return null;
        }
      });
    }
  }

  public boolean isDBopen() {
    return db0Handle != null && db0Handle.isOpen();
  }

  public Exception getDBOpenTrace() {
    return db0Handle == null ? null : db0Handle.getOpenTrace();
  }

  /**
   * The handle and AdminUserConfig are created only on the first call; openDB0 runs on every call.
   * The listener is built once with the current repository manager, handle and cross-repository
   * index, so initCrossRepLuceneIndex must run first.
   */
  public void startDB() throws DbException, ConfigException {
    if (db0Handle == null) {
      try {
        File db0File = AppConfig.getData0File();
        db0Handle = new DB0Handle(db0File);
        adminUserManager = new AdminUserConfig();
      } catch (IOException e) {
        // The IOException from creating the handle is wrapped as a DbException.
        throw new DbException(e);
      }
    }

    openDB0();

    if (mCommitNotificationRepositoryListener == null) {
      mCommitNotificationRepositoryListener = new CommitNotificationRepositoryListener(repositoryManager, db0Handle, crossRepLuceneIndex);
    }
  }

  /**
   * Looked up from Spring on first use and cached once non-null.
   */
  private ReviewItemIndexer getIndexer() {
    if (reviewItemIndexer == null) {
      reviewItemIndexer = SpringContext.getComponentByClass(ReviewItemIndexer.class);
    }
    return reviewItemIndexer;
  }


  public void openDB0() throws DbException {
    // Calls get on the database inside a read callback and discards the result; a DbException from
    // it propagates. db0Handle must already exist, which startDB ensures.
    db0Handle.read(new DB0Handle.ReaderE<Void, DbException>() {
      public Void read(InfinityDbHandle db) throws DbException {
        db.get();
        return null;
      }
    });
  }

  public DB0Handle getDB0Handle() {
    return db0Handle;
  }

  /**
   * @param delegate a Config
   * @return a PropertiesContainer that just delegates to the given Config.
   */
  public static PropertiesContainer asPropertiesContainer(final ConfigDocument.Config delegate) {
    // Stateless wrapper: each method forwards to the same method on the given Config.
    return new PropertiesContainer() {
      public boolean isSetProperties() {
        return delegate.isSetProperties();
      }

      public PropertiesType getProperties() {
        return delegate.getProperties();
      }

      public void unsetProperties() {
        delegate.unsetProperties();
      }

      public PropertiesType addNewProperties() {
        return delegate.addNewProperties();
      }
    };
  }

  /**
   * set the sid in the config if it has not been done before
   */
  private void setupSID() throws ConfigException {
    // Does nothing if a SID is already present; otherwise generates one with DefaultSIDManager,
    // stores it and calls saveConfig, which runs cleanupAndUpgrade again. Any exception, including
    // a save failure, is logged and turned into a ConfigException asking for a writable file.
    try {
      LicenseType license = getConfig().getLicense();

      if (license.isSetSID()) {
        // nothing further to do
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

  public synchronized CrossRepLuceneIndex getCrossRepLuceneIndex() {
    return crossRepLuceneIndex;
  }

  public void initCrossRepLuceneIndex() throws DbException {
    // Each call creates a new index in the cache dir and replaces the field.
    crossRepLuceneIndex = new CrossRepLuceneIndex(AppConfig.getCacheDir());
  }

  private void cleanCrossRepLuceneIndex() throws DbException {
     // Passes the key set of the repository manager's handle map, so it must run after
     // repositoryManager.load.
     crossRepLuceneIndex.purgeOldReps(getRepositoryManager().getHandleMap().keySet());
  }

  public boolean isCruAnonAccessAllowed() {
    // Relies on the security element that cleanupAndUpgrade guarantees.
    return configDoc.getConfig().getSecurity().getAllowCruAnon();
  }

  /**
   * @return FE backup dir from config, defaulting to the instance dir/backup otherwise.
   */
  public File getBackupDir() {
    // Uses the backup schedule's path when a backup element with a schedule has a non-empty path;
    // otherwise the instance dir's backup folder.
    ConfigDocument.Config cfg = getConfig();
    BackupType.Schedule schedule;
    if (cfg.isSetBackup() && ((schedule = cfg.getBackup().getSchedule()) != null)) {
      String path = schedule.getPath();
      if (!StringUtil.nullOrEmpty(path)) {
        return new File(path);
      }
    }
    return new File(AppConfig.getInstanceDir(), "backup");
  }
}
