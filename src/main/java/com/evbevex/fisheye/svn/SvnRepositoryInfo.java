/*
 * Resolves URLs and paths for one SVN repository config. It keeps a map from revision to the
 * repository base path in force from that revision. The map starts as {0 → configured base}; when
 * follow-base is on, fillInRepositoryBasePathHistory replaces it with the copy history from
 * RepositoryHistoryTraversal. getRepositoryBase picks the entry with the greatest key not above
 * the revision. The URL, server-path and local-path conversions all build on that lookup.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.RepositoryInfo;
import com.evbevex.fisheye.svn.util.SvnURLDecoder;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.subversion.javahl.types.Info;

public class SvnRepositoryInfo extends RepositoryInfo {

    /**
     * Passed as rev to select the newest base entry instead of a revision lookup.
     */
    public static final int LATEST_ROOT_SENTINEL = -1;

    private Locale locale;

    private String repositoryURL, repositoryBase;
    private SortedMap<Long, String> repositoryBaseHistory;

    private boolean isCaseSensitive;
    private SvnScmConfig svnConfig;

    public SvnRepositoryInfo(RepositoryConfig repconfig) {
        super(repconfig);
        this.svnConfig = (SvnScmConfig) repconfig.getScmConfig();
        locale = Locale.getDefault();
        repositoryBaseHistory = new TreeMap<Long, String>();
        // Never changed in this class.
        isCaseSensitive = true;
        // Sets the URL and base before the other settings and seeds the history with its 0 entry.
        setRepositoryLocation(svnConfig.getRepoUrl(), svnConfig.getRepoPath());
        setStartRev(svnConfig.getStartRev());
        setImportMode(svnConfig.getImportMode());
        // The timeout is set only when the config gives one.
        if (svnConfig.getCommandTimeout()!=null)
            setCommandTimeout(svnConfig.getCommandTimeout().getValueInMillis());
    }

    public boolean isFollowBaseHistory() {
        return svnConfig.isFollowBase();
    }

    private void setRepositoryLocation(String repositoryURL, String repositoryBase) {
        this.repositoryURL = normalizeURL(repositoryURL);
        this.repositoryBase = new Path(repositoryBase).normalize().getPath();
        repositoryBaseHistory.clear();
        // Any earlier history is dropped, leaving the single entry at revision 0.
        repositoryBaseHistory.put(0L, this.repositoryBase);
    }

    public static String normalizeURL(String repositoryURL) {
        String url = repositoryURL.endsWith("/") ? repositoryURL.substring(0, repositoryURL.length() - 1) : repositoryURL;
        return url.startsWith("/") ? "file://" + url : url;
    }

    public String getRepositoryURL() {
        return repositoryURL;
    }

    public String getRepositoryRoot(long rev) {
        return getRepositoryURL() + "/" + getRepositoryBase(rev);
    }

    public String getLatestRepositoryRoot() {
        return getRepositoryURL() + "/" + getRepositoryBase(LATEST_ROOT_SENTINEL);
    }


    public String getPathURL(Path path, long rev) {
        Path basePath = new Path(getRepositoryBase(rev));
        return getPathURLImpl(repositoryURL, basePath, path);
    }

    public static String getPathURL(String repositoryURL, Path basePath, Path path) {
        return getPathURLImpl(normalizeURL(repositoryURL), basePath, path);
    }

    private static String getPathURLImpl(String repositoryURL, Path basePath, Path path) {
        repositoryURL = normalizeURL(repositoryURL);
        Path location = new Path(basePath, path).normalize();
        String urlPath = location.getAsUrl();
        // An empty combined path gives the bare repository URL, with no trailing slash.
        if (Strings.isNullOrEmpty(urlPath)) {
            return repositoryURL;
        } else {
            return repositoryURL + "/" + urlPath;
        }
    }

    public Path getLocalPath(String serverPath, long rev) {
        // The local path is the server path made relative to the base in force at that revision.
        return new Path(serverPath).getRelativePath(new Path(getRepositoryBase(rev)));
    }

    public Path pathFromInfo(Info info, long rev) {
        try {
            String url = info.getUrl();
            String rootUrl = info.getReposRootUrl();
            return pathFromURL(url, rootUrl, rev);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public Path pathFromURL(String url, String rootUrl, long rev) throws UnsupportedEncodingException {
        // Takes the part of url after the root URL, which assumes url starts with rootUrl, then
        // percent-decodes it as UTF-8.
        String serverPath = url.substring(rootUrl.length());
        serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
        return getLocalPath(serverPath, rev);
    }

    public String getRepositoryDescriptor() {
        // The descriptor uses the newest base path.
        Long last = repositoryBaseHistory.lastKey();
        return getName() + ":" + getRepositoryURL() + "/" + getRepositoryBase(last);
    }

    public String getServerPath(Path localPath, long rev) {
        Path basePath = new Path(getRepositoryBase(rev));
        // Server paths start with "/" followed by the base and the local path, normalized.
        return "/" + new Path(basePath, localPath).normalize().getPath();
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return svnConfig.getPathMatcher();
    }

    public Charset getDefaultCharset() {
        return svnConfig.getDefaultCharset();
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Example with history {0→old/app, 50→trunk/app}: rev 49 gives headMap(50), last key 0, so
     * old/app; rev 50 gives headMap(51), last key 50, so trunk/app. Because key 0 always exists,
     * any rev of 0 or more finds an entry; another negative rev gives an empty headMap, and
     * lastKey throws NoSuchElementException.
     */
    public String getRepositoryBase(long rev) {
        Long actualRev;
        if (rev == LATEST_ROOT_SENTINEL) {
            actualRev = repositoryBaseHistory.lastKey();
        } else {
            SortedMap<Long, String> headMap = repositoryBaseHistory.headMap(rev + 1);
            actualRev = headMap.lastKey();
        }

        return repositoryBaseHistory.get(actualRev);
    }

    public void fillInRepositoryBasePathHistory(SvnThrottledClient svnClient) throws ConfigException {
        // With follow-base off, the history keeps its single 0 entry from setRepositoryLocation.
        if (!svnConfig.isFollowBase()) {
            // No need to check for changes in base of repository
            return;
        }

        RepositoryHistoryTraversal traversal = new RepositoryHistoryTraversal();
        // The traversal's own map replaces the field, and its keys include 0, so getRepositoryBase
        // still finds an entry for every revision from 0 up.
        repositoryBaseHistory = traversal.traverse(svnClient, repositoryURL, repositoryBase);
    }

    public SvnScmConfig getSvnConfig() {
        return svnConfig;
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }
}
