package com.evbevex.fisheye;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.IncludeTree;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.CustomRepositoryConfigType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.GroupType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.HostAuthRepositoryConfigType;
import com.evbevex.fisheye.config1.LdapRepositoryConfigType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.SimpleAnalyzer;

/**
 * This manages the static configuration for the specified repository from the configuration file.
 * It does not manage the current revision or cache information.
 */
public class RepositoryConfig implements IndexingConfig {

    /**
     * Default cap on file size for indexing: 5 * 1024 * 1024 = 5,242,880 bytes. It applies only
     * when neither this repository nor the repository defaults set a limit.
     */
    public static final long DEFAULT_MAX_INDEXABLE_BYTES = 5 * 1024 * 1024; // 5 MiB

    private final RepositoryType repoConfig;
    private final ConfigException configException;
    private final String name;
    private Linker linker;
    /**
     * Guards the lazy creation of linker in getLinker.
     */
    private final Object linkerInitLock = new Object();

    private final PerFieldAnalyzerWrapper masterAnalyzer = new PerFieldAnalyzerWrapper(new SimpleAnalyzer());

    private final List<AntGlob> hideDirectoryPatterns = new ArrayList<AntGlob>();

    private final TarballConfig tarballConfig;

    private AllowRules allowRules;
    private final RepositoryStatus status;
    private final boolean storeDiffs;
    private final ScmConfig scmConfig;
    private final RootConfig rootConfig;
    private final LicenseEnforcer licenseEnforcer;
    private final long maxIndexableSize;


    /**
     * @param rootConfig      the root config this repository is a part of
     * @param repoConfig      repository configuration from config.xml
     * @param scmConfig       abstract repository configuration from atlas-scm.xml
     */
    public RepositoryConfig(RootConfig rootConfig, RepositoryType repoConfig, ScmConfig scmConfig, LicenseEnforcer licenseEnforcer, ConfigException config) {
        // rootConfig and repoConfig must be assigned first, because getRepositoryDefaults and
        // setup below read them. setup runs before scmConfig and licenseEnforcer are set, so it
        // must not use either of them.
        this.rootConfig = rootConfig;
        this.repoConfig = repoConfig;
        this.configException = config;
        this.name = repoConfig.getName();
        status = new RepositoryStatus(name);
        this.tarballConfig = new TarballConfig(repoConfig.getTarball(), getRepositoryDefaults().getTarball());
        setup();
        // Diffs are stored unless the repository sets storeDiff itself. There is no fallback to
        // the repository defaults for this flag.
        if (repoConfig.isSetStoreDiff()) {
            this.storeDiffs = repoConfig.getStoreDiff();
        } else {
            this.storeDiffs = true;
        }
        this.scmConfig = scmConfig;
        this.licenseEnforcer = licenseEnforcer;
        // The limit comes from the repository first, then from the repository defaults, then from
        // DEFAULT_MAX_INDEXABLE_BYTES.
        if (repoConfig.isSetMaxIndexableSize()) {
            maxIndexableSize = repoConfig.getMaxIndexableSize().longValue();
        } else if (getRepositoryDefaults().isSetMaxIndexableSize()) {
            maxIndexableSize = getRepositoryDefaults().getMaxIndexableSize().longValue();
        } else {
            maxIndexableSize = DEFAULT_MAX_INDEXABLE_BYTES;
        }
    }

    /**
     * Empties the cache in place and keeps the cache directory itself. The properties file goes
     * first, so if a later delete fails, isCacheValid already reports the cache as invalid.
     */
    public void deleteCache() {
        // remove prop files
        IOHelper.deleteFile(getCachePropertiesFile());
        IOHelper.recursiveDelete(getRevCacheDir(), 2);
        // listFiles returns null when the cache directory is missing or cannot be read, hence the
        // null check below. Only entries whose names start with "idx" are removed here.
        File[] idxs = getCacheDir().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("idx");
            }
        });
        if (idxs != null) {
            for (File idx : idxs) { // remove every index directory left in the cache
                IOHelper.recursiveDelete(idx, 2);
            }
        }
        File repoLocalDiffText = new File(getCacheDir(), "DiffTextCache");
        if (repoLocalDiffText.exists()) {
            IOHelper.recursiveDelete(repoLocalDiffText, 3, true);
        }
    }

    /**
     * The existing cache is always wiped before a fresh one is created, so any indexed data for
     * this repository is lost.
     */
    public RevisionCacheProperties createNewCache() throws ConfigException, IOException {
        deleteCache();
        // exists() is checked first because mkdirs returns false for a directory that already
        // exists.
        File cacheDir = getCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new ConfigException("Unable to create cache directory " + cacheDir.getAbsolutePath());
        File revCacheDir = getRevCacheDir();
        if (!revCacheDir.exists() && !revCacheDir.mkdirs())
            throw new ConfigException("Unable to create rev cache directory " + revCacheDir.getAbsolutePath());
        File propFile = getCachePropertiesFile();
        // The properties file is written only after both directories exist, since it lives inside
        // the cache directory. It is stamped with the current software cache version.
        RevisionCacheProperties props = RevisionCacheProperties.createNew(propFile, getSoftwareCacheVersion());

        if (!isCacheValid()) { // check contract
            throw new ConfigException("Unable to create a valid cache for " + getName());
        }

        return props;
    }

    /**
     * Is this cache up to scratch
     */
    public boolean isCacheValid() {
        // The cache counts as valid only when the properties file, the cache directory and the
        // revision cache directory all exist. File contents and the version are not checked.
        File propFile = getCachePropertiesFile();
        if (!propFile.exists())
            return false;
        File cacheDir = getCacheDir();
        if (!cacheDir.exists() || !cacheDir.isDirectory())
            return false;
        File revCacheDir = getRevCacheDir();
        if (!revCacheDir.exists() || !revCacheDir.isDirectory())
            return false;
        return true;
    }

    public boolean isStoreDiffs() {
        return storeDiffs;
    }

    public ScmConfig getScmConfig() {
        return scmConfig;
    }

    public ConfigException getConfigException() {
        return configException;
    }

    public RepositoryEngine createRepositoryEngine(UpgradeManager upgradeManager, IndexingContext indexingContext) throws DbException, ConfigException {
        // The engine is initialized before the license enforcer is attached, so init runs without
        // one.
        RepositoryEngine engine = scmConfig.createRepositoryEngine(this, upgradeManager, indexingContext);
        engine.init();
        engine.setLicenseEnforcer(licenseEnforcer);
        return engine;
    }


    public AllowRules getAllowRules() {
        return allowRules;
    }

    /**
     * Repository entries are added before the defaults. The defaults' allow and hide-dir lists are
     * always appended, so a repository can add to the default excludes and hidden dirs but cannot
     * drop them.
     */
    private void setup() {

        List<AntGlob> disallowPatterns = new ArrayList<AntGlob>();

        List<IncludeTree> allowDirs = new ArrayList<IncludeTree>();
        // The repository's own allow block is optional, while the defaults' allow block is read
        // unconditionally below.
        if (repoConfig.isSetAllow()) {
            setupRepositoryAllows(allowDirs, disallowPatterns, repoConfig.getAllow());
        }
        setupRepositoryAllows(allowDirs, disallowPatterns, getRepositoryDefaults().getAllow());
        allowRules = new AllowRules(allowDirs, disallowPatterns);

        setupRepositoryHidden(repoConfig.getHideDirArray());
        setupRepositoryHidden(getRepositoryDefaults().getHideDirArray());

    }

    public void setupLinker() {
        LinkerFactory linkerFactory = (LinkerFactory) SpringContext.getComponent("linkerFactory");
        this.linker = linkerFactory.createRepositoryLinker(repoConfig.getLinker());
    }

    /**
     * The linker is built on first use, and the lock stops concurrent first calls from each
     * building one. setupLinker is public and replaces the linker every time it is called.
     */
    public Linker getLinker() {
        synchronized (linkerInitLock) {
            if (linker == null)
                setupLinker();
            return linker;
        }
    }

    private void setupRepositoryHidden(HideDirType[] hiddendirs) {
        for (HideDirType hidden : hiddendirs) {
            AntGlob glob = new AntGlob(hidden.getPattern(), hidden.getCasesensitive());
            hideDirectoryPatterns.add(glob);
        }
    }

    /**
     * Include trees and exclude globs are appended to the caller's lists, so calling this twice
     * accumulates both sets.
     */
    private void setupRepositoryAllows(List<IncludeTree> allowDirs, List<AntGlob> disallowPatterns, AllowType allow) {
        AllowType.Include[] includeDirs = allow.getIncludeArray();
        for (AllowType.Include includeDir : includeDirs) {
            String dir = includeDir.getTree();
            allowDirs.add(new IncludeTree(new Path(dir), includeDir.getCasesensitive()));
        }
        AllowType.Exclude[] excludes = allow.getExcludeArray();
        for (AllowType.Exclude exclude : excludes) {
            AntGlob glob = new AntGlob(exclude.getPattern(), exclude.getCasesensitive());
            disallowPatterns.add(glob);
        }
    }

    public TarballConfig getTarballConfig() {
        return tarballConfig;
    }

    public List<AntGlob> getHideDirectoryPatterns() {
        return hideDirectoryPatterns;
    }

    public String getName() {
        return name;
    }

    public PerFieldAnalyzerWrapper getMasterAnalyzer() {
        return masterAnalyzer;
    }


    /**
     * When useDefaults is true, the whole security block comes from the repository defaults.
     * Fields from the two blocks are never mixed, and the same rule holds for the access flags
     * below.
     */
    public List<String> getAllowedGroups() {
        return repoConfig.getSecurity().getUseDefaults()
                ? asList(getRepositoryDefaults().getSecurity().getRequiredGroups())
                : asList(repoConfig.getSecurity().getRequiredGroups());
    }

    public boolean isAnonAccessAllowed() {
        return repoConfig.getSecurity().getUseDefaults()
                ? getRepositoryDefaults().getSecurity().getAllowAnon()
                : repoConfig.getSecurity().getAllowAnon();
    }

    public boolean isLoggedInAccessAllowed() {
        return repoConfig.getSecurity().getUseDefaults()
                ? getRepositoryDefaults().getSecurity().getAllowLoggedIn()
                : repoConfig.getSecurity().getAllowLoggedIn();
    }

    public boolean isAnonWriteAllowed() {
        return repoConfig.getSecurity().getUseDefaults()
                ? getRepositoryDefaults().getSecurity().getAllowAnonWrite()
                : repoConfig.getSecurity().getAllowAnonWrite();
    }

    public boolean isLoggedInWriteAllowed() {
        return repoConfig.getSecurity().getUseDefaults()
                ? getRepositoryDefaults().getSecurity().getAllowLoggedInWrite()
                : repoConfig.getSecurity().getAllowLoggedInWrite();
    }

    public List<String> getAllowedWriteGroups() {
        return repoConfig.getSecurity().getUseDefaults()
                ? asList(getRepositoryDefaults().getSecurity().getRequiredWriteGroups())
                : asList(repoConfig.getSecurity().getRequiredWriteGroups());
    }

    /**
     * Returns a new list in config order. It is empty when no groups are configured, and duplicate
     * names are kept.
     */
    private List<String> asList(GroupListType groups) {
        List<String> result = new LinkedList<String>();
        for (int i = 0; i < groups.sizeOfGroupArray(); i++) {
            GroupType g = groups.getGroupArray(i);
            result.add(g.getName());
        }
        return result;
    }

    /**
     * Unlike the flags above, this falls back per element. The repository's LDAP block wins
     * whenever it is set, regardless of useDefaults; otherwise the defaults' block is returned.
     */
    public LdapRepositoryConfigType getLdapConstraint() {
        RepSecurityType sec = repoConfig.getSecurity();
        if (sec.isSetLdap())
            return sec.getLdap();
        sec = getRepositoryDefaults().getSecurity();
        return sec.getLdap();
    }

    public HostAuthRepositoryConfigType getHostAuthConstraint() {
        RepSecurityType sec = repoConfig.getSecurity();
        if (sec.isSetHostAuth())
            return sec.getHostAuth();
        sec = getRepositoryDefaults().getSecurity();
        return sec.getHostAuth();
    }

    //  work area files
    // ------------------------------------------------------------------------
    public File getCacheDir() {
        // Paths are recomputed on every call from AppConfig.getVarDir and the repository name,
        // giving <var>/cache/<name>. The name becomes a directory component.
        return new File(AppConfig.getVarDir(), "cache/" + getName());
    }

    public File getRevCacheDir() {
        return new File(getCacheDir(), "revcache");
    }

    public File getCachePropertiesFile() {
        return new File(getCacheDir(), "cache.properties");
    }

    public File getTempDir() {
        return new File(AppConfig.getTempDir(), getName());
    }


    public CustomRepositoryConfigType getCustomAuthConstraint() {
        RepSecurityType sec = repoConfig.getSecurity();
        if (sec.isSetCustom())
            return sec.getCustom();
        sec = getRepositoryDefaults().getSecurity();
        return sec.getCustom();
    }

    /**
     * Is this repository supposed to be indexed.
     */
    public boolean isEnabled() {
        return repoConfig.getEnabled();
    }

    /**
     * Is this repository configured to index file contents
     */
    public boolean isContentIndexingEnabled() {
        // The global switch overrides any per-repository or default setting.
        if (AppConfig.Hacks.DISABLE_CONTENT_INDEXING)
            return false;
        if (repoConfig.isSetTextIndexer())
            return repoConfig.getTextIndexer().getEnabled();
        else
            return getRepositoryDefaults().getTextIndexer().getEnabled();
    }

    /**
     * Return true if hit highlighting is possible.
     *
     * @return true if hit highlighting is possible.
     */
    public boolean isHitHighlightingEnabled() {
        // Hit highlighting depends on stored diffs, so turning off storeDiff disables it too.
        return isStoreDiffs();
    }

    /**
     * Returns true if user watches are allowed
     *
     * @return true if user watches are allowed
     */
    public boolean isWatchesEnabled() {
        if (repoConfig.isSetWatches()) {
            return repoConfig.getWatches().getEnabled();
        } else {
            return getRepositoryDefaults().getWatches().getEnabled();

        }
    }

    /**
     * Return what kind of scm implementation handles this repository.
     */
    public ScmType getRepositoryType() {
        return scmConfig.getRepositoryType();
    }

    /**
     * Status information for the current repository
     *
     * @return status information for the current repository
     */
    public RepositoryStatus getStatus() {
        return status;
    }

    public RepositoryType getRepositoryTypeConfig() {
        return repoConfig;
    }


    /**
     * Gets the maximum file size, in bytes, for indexing this repository.
     * Files larger than this value will be treated like binary files.
     *
     * @return the maximum indexable file size in bytes
     */
    public long getMaxIndexableSize() {
        return maxIndexableSize;
    }

    /**
     * Check whether the file of the specified size can be indexed.
     * If not, log.
     *
     * @param path     the file to test
     * @param size     the size of the file in bytes
     * @param revision the revision of the file being indexed (or null, if by date)
     * @return true if this file is small enough to index; false if it should be treated as binary.
     */
    public boolean isOfIndexableSize(Path path, long size, String revision) {
        // The comparison is exclusive: with the default limit, a file of exactly 5,242,880 bytes
        // is accepted. Subversion repositories log the wider notice at info level, while other
        // types log a warning.
        if (size > getMaxIndexableSize()) {
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(getName()).append("] ").append(path);
            if (revision != null) {
                sb.append("@").append(revision);
            }
            sb.append(" exceeds indexing size limit (");
            sb.append(FileUtils.formatFileSize(size));
            sb.append(", limit is ");
            sb.append(FileUtils.formatFileSize(getMaxIndexableSize()));
            sb.append(").  ");
            if (isTextFileLimitEnabled()) {
                sb.append("The contents of this files won't be searchable in FishEye or viewable in the user interface of FishEye or Crucible, and it won't count towards line of code counts.");
                Logs.APP_LOG.info(sb);
            } else {
                sb.append("The contents of this file won't be searchable in FishEye.");
                Logs.APP_LOG.warn(sb);
            }
            return false;
        }
        return true;
    }

    /**
     * Test connection options for admin-ui.  Throw ConfigException if not cool.
     *
     * @throws com.evbevex.fisheye.config.ConfigException if not cool
     */
    public void testConnection() throws ConfigException {
        scmConfig.testConnection(this);
    }

    public boolean isAllowChangesetDiscussions() {
        if (getRepositoryTypeConfig().isSetChangesetDiscussions()) {
            return getRepositoryTypeConfig().getChangesetDiscussions().getEnabled();
        } else {
            // This fallback reads the repository defaults through AppConfig.getsConfig, not
            // through rootConfig as getRepositoryDefaults does.
            return AppConfig.getsConfig().getConfig().getRepositoryDefaults().getChangesetDiscussions().getEnabled();
        }
    }

    /**
     * Is LOC enabled for this repository type (for ALL files)
     *
     * @return true if its enabled
     */
    public boolean isLocEnabled() {
        // Mercurial and Git repositories never get line-of-code counts, while every other type
        // does.
        return !(getRepositoryType() == ScmType.HG || getRepositoryType() == ScmType.GIT);
    }

    /**
     * Is LOC enabled for files changed in this repository (author loc or named loc, specific files)
     *
     * @return true if its enabled
     */
    public boolean isAuthorLocEnabled() {
        // Author LOC needs both LOC support for the repository type and stored diffs.
        return isLocEnabled() && isStoreDiffs();
    }

    /**
     * Is this kind of repository capable for working with in Crucible only (and not Fisheye)
     *
     * @return true if it can be used just from Crucible
     */
    public boolean isSupportsCrucibleOnly() {
        // Always true for every repository type.
        return true;
    }

    /**
     * True if branches can be filtered (explicit or logical)
     *
     * @return true if branches can be filtered
     */
    public boolean isSupportsBranchFilter() {
        return getRepositoryType() != ScmType.CLEARCASE;
    }

    public boolean isSupportsCompletelyLogicalBranches() {
        return getRepositoryType() != ScmType.SVN;
    }

    public boolean isSupportsCommitGraph() {
        return getRepositoryType() != ScmType.CLEARCASE;
    }

    /**
     * Only for Subversion does isOfIndexableSize log the fuller message at info level.
     */
    private boolean isTextFileLimitEnabled() {
        return getRepositoryType() == ScmType.SVN;
    }

    /**
     * Gets the cache version for this repository.  This is used to determine the version of the cache
     * falls out of date, to ensure that it can be upgraded or rebuilt when changes in the disk format occur.
     *
     * @return the version of the cache format for this repository
     */
    public int getSoftwareCacheVersion() {
        return scmConfig.getSoftwareCacheVersion();
    }

    public RepositoryDefaultsType getRepositoryDefaults() {
        // Looked up through rootConfig on every call rather than held in a field.
        return rootConfig.getConfig().getRepositoryDefaults();
    }
}
