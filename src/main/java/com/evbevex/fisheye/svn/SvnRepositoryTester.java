/*
 * Checks that a configured Subversion repository can be reached and that the server allows it to
 * be scanned. testConnection runs two steps in order. First, checkRepoSettings asks the server for
 * its repository root URL, falling back to the entries one level down, and only logs a warning
 * when that URL differs from the configured one. Then pingAndValidateAccess reads the
 * fisheye.access property at HEAD on the repository root, and throws ConfigException when the
 * property cannot be read or isAccessGranted rejects it. The client either comes from the
 * repository configuration, with five-minute timeouts, or is supplied by the caller through the
 * second constructor.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RepositoryTester;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.MD5;
import com.evbevex.fisheye.util.Throttle;

import org.apache.subversion.javahl.callback.InfoCallback;
import org.apache.subversion.javahl.callback.ListCallback;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.DirEntry;
import org.apache.subversion.javahl.types.Info;
import org.apache.subversion.javahl.types.Lock;
import org.apache.subversion.javahl.types.Revision;

import java.util.ArrayList;
import java.util.List;

public class SvnRepositoryTester extends RepositoryTester {
    private final SvnThrottledClient svnClient;
    private final SvnRepositoryInfo repInfo;
    /**
     * The configured key, or null when none is set; it is used only when the server property
     * starts with md5:.
     */
    private final String accessKey;

    public SvnRepositoryTester(RepositoryConfig config) {
        this.repInfo = new SvnRepositoryInfo(config);
        SvnScmConfig svnConfig = (SvnScmConfig) config.getScmConfig();
        NetworkRepositorySettings networkSettings = svnConfig.getNetworkSettings();
        // The username and password come from the network settings that SvnScmConfig assembled.
        SvnPasswordSupplier passwordSupplier = new SvnPasswordSupplier(networkSettings.getUsername(), networkSettings.getPassword(), new RepositoryStatus(repInfo.getName()));
        Throttle throttle = new Throttle();
        // 1000 * 60 * 5 = 300,000 ms; the same value goes to the factory and serves as the
        // throttled client's command timeout.
        svnClient = new SvnThrottledClient("testing", throttle, new SvnClientFactory("testing", throttle, repInfo.getRepositoryURL(),
                passwordSupplier, 1000 * 60 * 5, null), 1000 * 60 * 5);
        this.accessKey = svnConfig.getAccessKey();
    }

    /**
     * Uses the given client, info and key as they are, so no configuration is read.
     */
    public SvnRepositoryTester(SvnThrottledClient svnClient, SvnRepositoryInfo repInfo, String accessKey) {
        this.svnClient = svnClient;
        this.repInfo = repInfo;
        this.accessKey = accessKey;
    }

    public void testConnection() throws ConfigException {
        // This status object only receives the message set when validation fails; it is not
        // returned.
        RepositoryStatus status = new RepositoryStatus(repInfo.getName());
        checkRepoSettings();
        pingAndValidateAccess(repInfo.getRepositoryRoot(-1), status);
    }

    /**
     * Lets go of the client's resources.
     */
    public void dispose() {
        svnClient.dispose();
    }

    public void checkRepoSettings() throws ConfigException {
        Logs.APP_LOG.debug("Checking repository:  " + repInfo.getRepositoryDescriptor());
        final String rootURL = getServerRootURL(svnClient);

        if (rootURL != null && !FileUtils.normaliseSeparators(rootURL).equalsIgnoreCase(FileUtils.normaliseSeparators(repInfo.getRepositoryURL()))) {
            Logs.APP_LOG.warn("Repository URL " + repInfo.getRepositoryURL() + " does not match URL returned from repository: " + rootURL);
        }
    }

    public String getServerRootURL(SvnThrottledClient svnClient) {
        // A one-element array lets the anonymous callbacks, which may only capture final locals,
        // hand back the Info they receive.
        final Info[] info = new Info[1];
        try {
            svnClient.info(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, Depth.empty,
                    new InfoCallback() {
                        public void singleInfo(Info info2) {
                            info[0] = info2;
                        }
                    });
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.warn("Unable to get info for the repository root for " + repInfo.getName(), e);
        }

        // 2nd try if we didn't get the root info: ask the entries below the root instead
        if (info[0] == null) {
            try {
                final List<DirEntry> dirEntries = new ArrayList<DirEntry>();
                // Entries with an empty path are left out, so only named children one level below
                // the root are tried.
                svnClient.list(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, Depth.immediates, DirEntry.Fields.all, false,
                        new ListCallback() {
                            public void doEntry(DirEntry dirEntry, Lock lock) {
                                if (dirEntry.getPath().length() > 0) {
                                    dirEntries.add(dirEntry);
                                }
                            }
                        });
                // Children are tried in listed order, and the loop stops at the first one that
                // yields an Info; a failure on one child just moves on to the next.
                for (DirEntry dirEntry : dirEntries) {
                    final String entryURL = repInfo.getPathURL(repInfo.getLocalPath(dirEntry.getPath(), -1), -1);
                    try {
                        svnClient.info(entryURL, Revision.HEAD, Revision.HEAD, Depth.empty, new InfoCallback() {
                            public void singleInfo(Info info2) {
                                info[0] = info2;
                            }
                        });
                        if (info[0] != null) break;
                    } catch (RepositoryClientException e) {
                    }
                }
            } catch (RepositoryClientException e) {
            }
        }

        String rootURL;
        // Null when both attempts failed, including a failed listing whose error is dropped;
        // checkRepoSettings then skips the comparison.
        if (info[0] != null) {
            rootURL = info[0].getReposRootUrl();
        } else {
            rootURL = null;
            Logs.APP_LOG.warn("Unable to get Repository Root URL for " + repInfo.getRepositoryDescriptor());
        }

        return rootURL;
    }

    void pingAndValidateAccess(String repoPath, RepositoryStatus statusReporter) throws ConfigException {
        String accessData;
        try {
            Logs.APP_LOG.debug("Validating access to " + repoPath);
            byte[] feAccess = svnClient.propertyGet(repoPath, "fisheye.access",
                    Revision.HEAD, Revision.HEAD);
            if (feAccess != null) {
                // The raw property bytes are decoded as UTF-8 before the comparison.
                accessData = new String(feAccess, "UTF-8");
                Logs.APP_LOG.debug("FishEye Access property found [" + accessData + "]");
            } else {
                Logs.APP_LOG.debug("FishEye Access property is null");
                accessData = null;
            }

        } catch (Exception e) {
            // Any failure, including an unreachable server, sets the status message and becomes a
            // ConfigException that keeps the original as its cause.
            statusReporter.setMessage("Could not access " + repoPath);
            Logs.APP_LOG.error("Exception getting FishEye access control", e);
            throw new ConfigException("Could not access " + repoPath + " : " + e.getMessage(), e);
        }

        if (!isAccessGranted(accessData)) {
            // FIXME better error messagerse
            statusReporter.setMessage("Unable to scan repository as it is not configured for remote FishEye access");
            throw new ConfigException("The repository " + repoPath +
                    " is not configured for remote FishEye access." +
                    " It needs a " + "fisheye.access" +
                    " property, see the documentation."
            );
        }
    }

    /**
     * The rules apply in order: a null value grants access; a trimmed value of exactly allow
     * grants and exactly deny refuses; an md5: prefix in any case, with a key configured, grants
     * only when the key's MD5 matches the rest, ignoring case. Anything else is refused, including
     * Allow in another case, or md5: with no key.
     */
    private boolean isAccessGranted(String accessData) {
        // no property or null property is access granted
        if (accessData == null) {
            return true;
        }
        String serverAccessKey = accessData.trim();
        if (serverAccessKey.equals("allow")) {
            return true;
        }
        if (serverAccessKey.equals("deny")) {
            return false;
        }
        if (serverAccessKey.toLowerCase().startsWith("md5:") && accessKey != null) {
            // The substring drops the four prefix characters whatever their case, so MD5:abc12
            // leaves abc12 for the comparison.
            String serverHash = serverAccessKey.substring("md5:".length());
            String computedHash = MD5.hash(accessKey);
            if (computedHash.equalsIgnoreCase(serverHash)) {
                return true;
            } else {
                Logs.APP_LOG.warn("Access denied by server - hash mismatch");
            }
        }
        return false;
    }

}
