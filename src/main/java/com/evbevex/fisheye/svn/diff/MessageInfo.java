/*
 * Holds the data gathered for one Subversion log message at one revision. The constructor builds
 * two maps between each changed ChangePath and its local Path, and ChangeInfo entries keyed by
 * physical path are added later. getInfo fetches svn info results, caching each one by path and
 * revision; when the direct request fails, it queries the parent and caches the entries it
 * receives, so later lookups of sibling paths may skip the server call. None of the maps are
 * synchronized.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.InfoCallback;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

public class MessageInfo {

    private final Map<Path, ChangeInfo> changeInfos = new HashMap<Path, ChangeInfo>();

    /**
     * Both maps are filled together in the constructor; if two change paths share a local path,
     * the inverse map keeps the last one.
     */
    private final Map<ChangePath, Path> localPathMap;
    private final Map<Path, ChangePath> inversePathMap;
    /**
     * A cached entry, keyed by path and revision, lets getInfo skip the server request.
     */
    private final Map<Pair<Path, Long>, Info2> svnInfoCache = new HashMap<Pair<Path, Long>, Info2>();

    private PropertyData[] revProps;

    private long revisionNumber;

    private SvnRepositoryInfo repoInfo;

    public MessageInfo(SvnRepositoryInfo repInfo, SvnLogMessage message) {
        repoInfo = repInfo;
        revisionNumber = message.getRevisionNumber();

        // With no changed paths the length is 0, so both maps stay empty and getChangePaths
        // returns an empty set.
        int length;
        if (message.getChangedPaths() != null) {
            length = message.getChangedPaths().length;
        } else {
            length = 0;
        }

        localPathMap = new HashMap<ChangePath, Path>(length);
        inversePathMap = new HashMap<Path, ChangePath>(length);

        if (length != 0) {
            for (ChangePath changePath : message.getChangedPaths()) {
                Path localPath = repInfo.getLocalPath(changePath.getPath(), message.getRevisionNumber());
                localPathMap.put(changePath, localPath);
                inversePathMap.put(localPath, changePath);
            }
        }

    }

    public Path getLocalPath(ChangePath path) {
        return localPathMap.get(path);
    }

    public ChangePath getChangePath(Path path) {
        return inversePathMap.get(path);
    }

    /**
     * Returns the key set view of localPathMap, not a copy.
     */
    public Collection<ChangePath> getChangePaths() {
        return localPathMap.keySet();
    }

    public void addChangeInfoMap(Map<Path, ChangeInfo> changeInfos) {
        this.changeInfos.putAll(changeInfos);
    }

    /**
     * When an entry that is not equal to the new one is replaced, its temporary added and removed
     * diff files are deleted through the cache; with a null cache nothing is deleted.
     */
    public void setChangeInfo(Path physicalPath, ChangeInfo changeInfo, DiffTextCache diffTextCache) {
        ChangeInfo ciOld = changeInfos.put(physicalPath, changeInfo);
        if (ciOld != null && diffTextCache != null && !ciOld.equals(changeInfo)) {
            diffTextCache.deleteFile(ciOld.getTmpDiffAddedFile());
            diffTextCache.deleteFile(ciOld.getTmpDiffRemovedFile());
        }
    }

    public void removeChangeInfo(Path path) {
        changeInfos.remove(path);
    }

    /**
     * Returns null when no ChangeInfo is stored for the path.
     */
    public ChangeInfo getChangeInfo(Path physicalPath) {
        ChangeInfo info = null;
        if (changeInfos != null) {
            info = changeInfos.get(physicalPath);
        }
        return info;
    }

    public void setRevProps(PropertyData[] revProps) {
        this.revProps = revProps;
    }

    public PropertyData[] getRevProps() {
        return revProps;
    }

    public Map<Path, ChangeInfo> getChangeInfos() {
        return changeInfos;
    }

    public long getRevisionNumber() {
        return revisionNumber;
    }

    public Info2 getInfo(SvnThrottledClient client, Path path) throws RepositoryClientException {
        return getInfo(client, path, revisionNumber);
    }

    /**
     * Checks the cache first; on a miss it queries the path's URL and caches each result the
     * callback receives. If that request throws, it queries the parent at the same revision and
     * caches the entries returned, then rethrows the original exception only if the requested path
     * is still missing.
     */
    public Info2 getInfo(SvnThrottledClient client, final Path path, final long rev) throws RepositoryClientException {
        final Pair<Path, Long> key = Pair.newInstance(path, rev);

        if (!svnInfoCache.containsKey(key)) {
            Revision revision = new Revision.Number(rev);
            try {
                String url = repoInfo.getPathURL(path, rev);
                client.info2(url,
                        revision,
                        revision,
                        0,
                        new InfoCallback() {
                            public void singleInfo(Info2 info2) {
                                svnInfoCache.put(key, info2);
                            }
                        });
            } catch (RepositoryClientException e) {
                // fall back to a recursive info on the parent and cache its entries
                Path parent = path.getParent();
                // A path that is its own parent gets no fallback, and the caught exception is not
                // rethrown, so the method returns null.
                if (!path.equals(parent)) {
                    final String parentURL = repoInfo.getPathURL(parent, rev);
                    client.info2(parentURL, revision, revision, 3,
                            new InfoCallback() {
                                // The first 100 entries from the parent query are cached, whatever
                                // their path; after that, only the entry for the requested path is
                                // kept.
                                private int count = 0;

                                public void singleInfo(Info2 upperInfo) {
                                    try {
                                        if (count < 100) {
                                            String url = upperInfo.getUrl();
                                            // The repository-relative path is the entry URL minus
                                            // the root URL, URL-decoded; '+' is escaped first
                                            // because URLDecoder turns it into a space. For a URL
                                            // of root + "/trunk/a+b%20c" this gives "/trunk/a+b
                                            // c".
                                            String upperServerPath = URLDecoder.decode(url.substring(upperInfo.getReposRootUrl().length()).replace("+", "%2B"), "UTF-8");
                                            Path upperPath = repoInfo.getLocalPath(upperServerPath, rev);
                                            Pair<Path, Long> upperKey = Pair.newInstance(upperPath, rev);
                                            svnInfoCache.put(upperKey, upperInfo);
                                            count++;
                                        } else { // past 100 cached info2's, only cache the requested path
                                            String url = upperInfo.getUrl();
                                            String upperServerPath = URLDecoder.decode(url.substring(upperInfo.getReposRootUrl().length()).replace("+", "%2B"), "UTF-8");
                                            Path upperPath = repoInfo.getLocalPath(upperServerPath, rev);
                                            if (path.equals(upperPath)) {
                                                Pair<Path, Long> upperKey = Pair.newInstance(upperPath, rev);
                                                svnInfoCache.put(upperKey, upperInfo);
                                            }
                                        }
                                    } catch (UnsupportedEncodingException e1) {
                                        // An entry whose path cannot be decoded is logged and left
                                        // out of the cache.
                                        Logs.APP_LOG.error("Unexpected Exception", e1);
                                    }

                                }
                            });
                    if (!svnInfoCache.containsKey(key)) throw e;  // did not find our specific file or folder
                }
            }
        }

        return svnInfoCache.get(key);
    }

    /**
     * Collects each ChangeInfo path for which destPath.isAncestor(path) is true, in HashMap
     * iteration order.
     */
    public List<Path> getSubPaths(Path destPath) {
        List<Path> paths = new ArrayList<Path>();

        for (Path path : changeInfos.keySet()) {
            if (destPath.isAncestor(path)) paths.add(path);
        }

        return paths;
    }
    
}
