/*
 * Turns every file and directory of a newly added tree into a temporary change record and hands
 * each one to a subclass through the abstract addPath. processAddedTree walks the tree at the
 * context revision, and each entry follows one of two routes. A working-copy entry goes through
 * addWCInfo and a remote entry goes through addRemoteInfo. Both routes build a ChangeInfo with the
 * node's properties, a line count for non-binary files and an added-content file where one
 * applies. processPath then attaches that record to the shared MessageInfo only for the duration
 * of the addPath call.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.diff.ChangeInfo;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.util.SvnURLDecoder;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.LineCountingInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

public abstract class OutsideCopyProcessor {
    private SvnMessageContext context;
    private SvnThrottledClient client;
    private RepositoryStatus statusReporter;
    private DiffTextCache diffTextCache;
    private File exportDir;
    private CustomFileNameMap mimeMap;

    public OutsideCopyProcessor(SvnMessageContext context, SvnThrottledClient client, RepositoryStatus statusReporter, DiffTextCache diffTextCache) {
        this.context = context;
        this.client = client;
        this.statusReporter = statusReporter;
        this.diffTextCache = diffTextCache;
        // Exported file contents go into an "export" folder under the repository temp dir when the
        // diff text cache is disabled.
        this.exportDir = new File(this.context.getRepositoryInfo().getRepoTempDir(), "export");
        //noinspection ResultOfMethodCallIgnored
        this.exportDir.mkdirs();
        // The raw MIME map decides which svn:mime-type values count as binary, and no line count
        // is made for binary files.
        this.mimeMap = context.getRepositoryInfo().getSvnConfig().getRootConfig().getRawMimeMap();
    }

    public void processAddedTree(Path destPath) throws LicensePolicyException, DbException {
        try {
            RepositoryWalker walker = new RepositoryWalker(context.getRepositoryInfo(), client, context.getRevision());
            // Tag paths are skipped in the walk.
            walker.setSkipTags(true);
            RepositoryWalker.Visitor visitor = new RepositoryWalker.Visitor() {
                public boolean visitRemoteEntry(SvnThrottledClient client, Path localPath, long revision, Info2 info) throws RepositoryClientException {
                    try {
                        // A false result is handed back to the walker when the path is outside the
                        // repository or a stop was requested.
                        return context.getRepositoryInfo().isPathInRepo(localPath) && !statusReporter.isStopRequested() &&
                                addRemoteInfo(info, localPath, context.getMessageInfo());
                    } catch (LicensePolicyException e) {
                        // The visitor method cannot declare LicensePolicyException, so it travels
                        // wrapped and is unwrapped in the catch below.
                        throw new RuntimeWrappedException(e);
                    }
                }

                public boolean visitWorkingCopyEntry(SvnThrottledClient client, File wcFile, Info fileInfo, long revision) throws RepositoryClientException {
                    // The server path is the entry URL with the repository root URL stripped and
                    // then URL-decoded. With root R and URL R/trunk/a%20b.txt it becomes /trunk/a
                    // b.txt.
                    String serverPath = fileInfo.getUrl().substring(fileInfo.getRepository().length());
                    try {
                        serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException("UTF-8 encoding is not supported");
                    }
                    Path localPath = context.getRepositoryInfo().getLocalPath(serverPath, revision);
                    return context.getRepositoryInfo().isPathInRepo(localPath) && !statusReporter.isStopRequested() && addWCInfo(wcFile, fileInfo, revision, context.getMessageInfo());
                }
            };
            walker.walkDir(destPath, visitor);
        } catch (RepositoryClientException e) {
            throw new DbException(e);
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RuntimeWrappedException e) {
            // A wrapped LicensePolicyException is re-raised here, and any other wrapped cause ends
            // up as a DbException.
            e.rethrowCause(LicensePolicyException.class);
            throw new DbException(e.getCause());
        }
    }

    private boolean addWCInfo(File wcFile, Info fileInfo, long revision, MessageInfo messageInfo) throws RepositoryClientException {
        try {
            // Anything that is not a regular file, including a missing file, is treated as a
            // directory.
            if (wcFile.isFile()) {
                addNewFileChangeInfoWC(messageInfo, wcFile, fileInfo, revision);
            } else {
                addNewDirChangeInfoWC(messageInfo, wcFile, fileInfo, revision);
            }
        } catch (Exception e2) {
            Logs.APP_LOG.debug("Exception adding WC Info", e2);
            String message = "Exception getting Working copy info on " + wcFile;
            if (fileInfo != null) {
                message += "(" + fileInfo.getUrl() + ") @" + revision;
            } else {
                message += "(no file info) @" + revision;
            }
            Logs.APP_LOG.debug(message);
            // Every failure leaves as a RepositoryClientException. The original object is rethrown
            // when it already has that type and is wrapped otherwise.
            if (e2 instanceof RepositoryClientException) {
                throw (RepositoryClientException) e2;
            } else {
                throw new RepositoryClientException(e2);
            }
        }
        return true;
    }

    private boolean addRemoteInfo(Info2 info, Path localPath, MessageInfo messageInfo) throws RepositoryClientException, LicensePolicyException, DbException {
        try {
            // node kind 1 is a file
            if (info.getKind() == 1) {
                addNewFileChangeInfo(messageInfo, localPath);
            } else {
                addNewDirChangeInfo(messageInfo, localPath);
            }
        } catch (IOException e) {
            throw new RepositoryClientException(e);
        }
        return true;
    }

    private void addNewDirChangeInfoWC(MessageInfo messageInfo, File wcFile, Info fileInfo, long revision) throws RepositoryClientException, IOException, DbException, LicensePolicyException {
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.setDiffGenerated(false);
        changeInfo.setFileDiff(false);
        Revision rev = new Revision.Number(revision);
        // Properties are read at the walked revision, which is passed both as the peg revision and
        // as the operative revision.
        PropertyData[] properties = client.properties(wcFile.getCanonicalPath(), rev, rev);
        setPropertyInfo(properties, changeInfo);
        try {
            String serverPath = fileInfo.getUrl().substring(fileInfo.getRepository().length());
            serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
            Path localPath = context.getRepositoryInfo().getLocalPath(serverPath, revision);
            processPath(messageInfo, changeInfo, localPath);
        } catch (UnsupportedEncodingException e) {
            throw new DbException(e);
        }
    }

    private void processPath(MessageInfo messageInfo, ChangeInfo changeInfo, Path path) throws LicensePolicyException, DbException {
        statusReporter.setMessage("Processing path " + path);
        Path testPath = path;
        // When the most specific change on this path is not an add, the check runs against the
        // parent, which is where such a change is held as most specific.
        if (!SvnAction.isAddAction(context.getMostSpecificChange(path).getAction())) {
            testPath = path.getParent();
        }
        // A record is only published when the current change is the most specific one for the
        // tested path and the path lies inside the repository.
        if (context.isCurrentMostSpecific(testPath) && context.getRepositoryInfo().isPathInRepo(path)) {
            try {
                messageInfo.setChangeInfo(path, changeInfo, diffTextCache);
                addPath(path);
            } finally {
                // The record is removed even when addPath throws, so the MessageInfo never keeps
                // these temporary entries after this call.
                messageInfo.removeChangeInfo(path);
            }
        }
    }

    protected abstract void addPath(Path path) throws LicensePolicyException, DbException;

    private void addNewFileChangeInfoWC(MessageInfo messageInfo, File wcFile, Info fileInfo, long revision) throws RepositoryClientException, IOException, DbException, LicensePolicyException {
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.setDiffGenerated(false);
        changeInfo.setFileDiff(true);
        Revision rev = new Revision.Number(revision);
        PropertyData[] properties = client.properties(wcFile.getCanonicalPath(), rev, rev);
        setPropertyInfo(properties, changeInfo);
        // A missing svn:mime-type property is passed as null, and SvnMimeUtils judges that case.
        boolean binary = SvnMimeUtils.isBinaryMimeType(mimeMap, (String) changeInfo.getUpdatedProperties().get("svn:mime-type"));
        if (!binary) {
            if (wcFile.exists()) {
                FileInputStream fis = null;
                LineCountingInputStream lcis = null;
                try {
                    fis = new FileInputStream(wcFile);
                    lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                    lcis.readFully();
                    // Every line of a new text file counts as added, so a 12-line file adds 12 to
                    // the added count.
                    changeInfo.incAdded(lcis.getLineCount());

                    changeInfo.setFileDiff(true);
                } finally {
                    IOHelper.close(fis);
                    IOHelper.close(lcis);
                }
            }
        }
        try {
            String serverPath = fileInfo.getUrl().substring(fileInfo.getRepository().length());
            serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
            Path localPath = context.getRepositoryInfo().getLocalPath(serverPath, revision);
            String container = context.getRepositoryInfo().getPathMatcher().getContainerId(localPath);
            // The local file is attached as the added-content file only for trunk and root
            // containers. Branch and tag files still get their line count and properties.
            if (container.startsWith("trunk:") || container.startsWith("root:")) {
                // only set the new added file if it's on the trunk or root
                changeInfo.setTmpDiffAddedFile(wcFile);
            }
            processPath(messageInfo, changeInfo, localPath);
        } catch (UnsupportedEncodingException e) {
            throw new DbException(e);
        }
    }

    private void setPropertyInfo(PropertyData[] properties, ChangeInfo changeInfo) {
        // A null property array leaves the record without properties.
        if (properties != null) {
            for (PropertyData property : properties) {
                changeInfo.updateProperty(property.getName(), property.getValue());
            }
        }
    }

    private void addNewDirChangeInfo(MessageInfo messageInfo, Path physicalPath) throws RepositoryClientException, LicensePolicyException, DbException {
        // An existing record for this path is kept, so a path reached twice is processed only
        // once.
        if (messageInfo.getChangeInfo(physicalPath) != null) {
            // we already have a change info on this path
            return;
        }
        ChangeInfo changeInfo = new ChangeInfo();
        changeInfo.setFileDiff(false);
        changeInfo.setDiffGenerated(false);
        // The URL and the properties come from the message's revision, not from a revision passed
        // in by the walker.
        String url = context.getRepositoryInfo().getPathURL(physicalPath, messageInfo.getRevisionNumber());
        Revision rev = new Revision.Number(messageInfo.getRevisionNumber());
        PropertyData[] properties = client.properties(url, rev, rev);
        setPropertyInfo(properties, changeInfo);
        processPath(messageInfo, changeInfo, physicalPath);
    }

    private void addNewFileChangeInfo(MessageInfo messageInfo, Path physicalPath) throws RepositoryClientException, IOException, LicensePolicyException, DbException {
        if (messageInfo.getChangeInfo(physicalPath) != null) {
            // we already have a change info on this path
            return;
        }
        String url = context.getRepositoryInfo().getPathURL(physicalPath, messageInfo.getRevisionNumber());

        File contentFile = null;
        FileInputStream fis = null;
        LineCountingInputStream lcis = null;
        try {
            // A cache file is kept after this method returns, while a plain temp file in exportDir
            // is deleted in the finally block.
            if (diffTextCache.isEnabled()) {
                contentFile = diffTextCache.getNewTempFile();
            } else {
                contentFile = File.createTempFile("FESVNN_", "", exportDir);
            }
            Revision rev = new Revision.Number(messageInfo.getRevisionNumber());

            ChangeInfo changeInfo = new ChangeInfo();
            changeInfo.setTmpDiffAddedFile(contentFile);
            changeInfo.setFileDiff(true);
            changeInfo.setDiffGenerated(false);

            PropertyData[] properties = client.properties(url, rev, rev);
            setPropertyInfo(properties, changeInfo);

            boolean binary = SvnMimeUtils.isBinaryMimeType(mimeMap, (String) changeInfo.getUpdatedProperties().get("svn:mime-type"));
            if (!binary) {
                Info2 info = messageInfo.getInfo(client, physicalPath);
                // When the node is missing or is not a file, nothing is exported and processPath
                // is skipped. The finally block still closes the streams and removes the temp
                // file.
                if (info == null || info.getKind() != 1) {
                    Logs.APP_LOG.error("Not exporting content for " + url + " in rev " + messageInfo.getRevisionNumber() + " as it is a directory.");
                    return;
                }
                // The content is exported at the message revision with LF line endings requested,
                // so the line count does not depend on the platform.
                client.doExport(url, contentFile.getAbsolutePath(), rev, rev, true, true, false, "LF");

                // Special nodes, those carrying svn:special, are exported but not line counted.
                if (contentFile.exists() && !changeInfo.getUpdatedProperties().containsKey("svn:special")) {
                    fis = new FileInputStream(contentFile);
                    lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                    lcis.readFully();
                    changeInfo.incAdded(lcis.getLineCount());

                    changeInfo.setFileDiff(true);
                }
            }
            processPath(messageInfo, changeInfo, physicalPath);
        } finally {
            IOHelper.close(fis);
            IOHelper.close(lcis);
            if (!diffTextCache.isEnabled()) {
                IOHelper.deleteFile(contentFile);
            }
        }
    }
}
