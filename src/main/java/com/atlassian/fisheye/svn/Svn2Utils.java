/*
 * Static helpers for the Subversion engine. They manage one diff text directory per changeset
 * under the engine cache directory, always working while holding the cache's diff text lock.
 * recreateMessageContext rebuilds a log message from a stored changeset and its file revisions,
 * then pairs it with a freshly cleared diff text cache. Smaller helpers map change actions to diff
 * kinds, sleep, and wrap two revisions as a single range.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingFeatures;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.subversion.javahl.DiffSummary;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * Utility methods for working with Svn2RepositoryEngines and their associated classes.
 */
public class Svn2Utils
{

    /**
     * Returns the DiffTextCache to use for any given changeset.
     *
     * @param clear true to clear any existing diff text from the cache.
     */
    public static DiffTextCache getDiffTextCache(Svn2RepositoryEngine engine, long csid, boolean clear)
    {
        Svn2Cache cache = engine.getInternalRevisionCache();
        IndexingFeatures features = cache.loadIndexingFeatures();
        // Whether diff text is kept comes from the repository's indexing features.
        boolean enabled = features.isStoreDiffs();

        File diffTextDir = getDiffTextDir(engine, csid);
        ReentrantLock diffTextLock = cache.getDiffTextLock();
        try
        {
            // The lock is taken inside the try, and finally unlocks only if this thread holds it,
            // so a failed lock() does not cause a wrong unlock.
            diffTextLock.lock();

            if (clear)
            {
                // With clear set, the changeset's directory is wiped before the cache is built
                // over it.
                IOHelper.recursiveDelete(diffTextDir, 1, false);
            }
            return new DiffTextCache(diffTextDir, enabled);
        }
        finally
        {
            if (diffTextLock.isHeldByCurrentThread())
                diffTextLock.unlock();
        }
    }

    private static File getDiffTextDir(Svn2RepositoryEngine engine, long csid)
    {
        // Groups changesets by thousands. For example, csid 12345 maps to DiffTextCache/12/12345,
        // so one parent directory holds at most 1000 changesets.
        String changesetDiffTextName = String.format("%s/%d/%d", "DiffTextCache", csid / 1000, csid);
        return new File(engine.getCacheDir(), changesetDiffTextName);
    }

    public static void clearDiffText(Svn2RepositoryEngine engine, long csid)
    {
        File diffTextDir = getDiffTextDir(engine, csid);
        Svn2Cache cache = engine.getInternalRevisionCache();

        // Remove this changeset's diff text
        ReentrantLock diffTextLock = cache.getDiffTextLock();
        try
        {
            diffTextLock.lock();
            IOHelper.recursiveDelete(diffTextDir, 1, true);
            File parentDir = diffTextDir.getParentFile();

            // clear the parent diff text directory if this is the last changeset from
            // its grouping.
            String[] files = parentDir.list();
            // File.list returns null when the parent is not a readable directory, so the parent is
            // deleted only when it exists and is empty.
            if (files != null && files.length == 0)
                parentDir.delete();
        }
        finally
        {
            if (diffTextLock.isHeldByCurrentThread())
                diffTextLock.unlock();
        }
    }

    public static Svn2MessageContext recreateMessageContext(final Svn2RepositoryEngine engine, SvnChangeSet changeset)
    {
        Svn2Cache cache = engine.getInternalRevisionCache();
        final SvnRepositoryInfo repositoryInfo = engine.getRepositoryInfo();
        // Passing true clears any diff text stored earlier for this changeset.
        DiffTextCache diffTextCache = getDiffTextCache(engine, changeset.getLongId(), true);
        final List<SvnChangePath> changePaths = new ArrayList<SvnChangePath>();
        cache.getFileRevisionDAO().visitChangeSetRevisions(changeset.getId(), new StoppableVisitor<FileRevision>()
        {
            public boolean visit(FileRevision rev)
            {
                SvnRevInfo svnRev = (SvnRevInfo) rev;
                String serverPath = repositoryInfo.getServerPath(svnRev.getPath(), svnRev.getSvnRevision());
                String copySrcPath = null;
                // Without a copy source, the path stays null and the revision stays -1.
                long copySrcRevision = -1;
                if (svnRev.getCopySourcePath() != null)
                {
                    copySrcRevision = svnRev.getCopySourceRevision();
                    copySrcPath = repositoryInfo.getServerPath(svnRev.getCopySourcePath(), copySrcRevision);
                }

                ChangePath.Action action;
                // Added is checked before dead. Anything else maps to modify, so this code never
                // produces replace.
                if (svnRev.isAdded())
                    action = ChangePath.Action.add;
                else if (svnRev.isDead())
                    action = ChangePath.Action.delete;
                else if (svnRev.isModify())
                    action = ChangePath.Action.modify;
                else action = ChangePath.Action.modify;

                NodeKind nodeKind;
                if (svnRev.isFile())
                    nodeKind = NodeKind.file;
                else if (svnRev.isDir())
                    nodeKind = NodeKind.dir;
                else
                    nodeKind = NodeKind.unknown;

                SvnChangePath changePath = new SvnChangePath(serverPath, copySrcRevision, copySrcPath, action, nodeKind);
                changePaths.add(changePath);
                return true;
            }
        });

        Map<String, String> csRevProps = changeset.getRevProps();
        // Three extra slots leave room for the standard properties. Because they are put after
        // putAll, the changeset's own author, log and date override any stored entries with the
        // same name.
        Map<String, String> revProps = new HashMap<String, String>(csRevProps.size() + 3);
        revProps.putAll(csRevProps);
        revProps.put("svn:author", changeset.getAuthor());
        revProps.put("svn:log", changeset.getComment());

        // Formats milliseconds followed by the literal 000Z, giving six fractional digits in UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        revProps.put("svn:date", formatter.format(new Date(changeset.getDate())));

        SvnLogMessage message = new SvnLogMessage(changePaths, changeset.getLongId(), revProps);
        return new Svn2MessageContext(engine, diffTextCache, message);
    }

    public static void doSleep(long delay)
    {
        try
        {
            // An interrupt ends the sleep early, and the method returns normally.
            Thread.sleep(delay);
        }
        catch (InterruptedException ie)
        {
            // ignored
        }
    }

    public static DiffSummary.DiffKind getDiffKindFromAction(ChangePath.Action action)
    {
        // replace maps to added, like add; any action not listed falls through to normal.
        switch (action)
        {
            case add:
                return DiffSummary.DiffKind.added;
            case delete:
                return DiffSummary.DiffKind.deleted;
            case modify:
                return DiffSummary.DiffKind.modified;
            case replace:
                return DiffSummary.DiffKind.added;

        }
        return DiffSummary.DiffKind.normal;
    }

    public static List<RevisionRange> createRevisionRange(Revision start, Revision end)
    {
        // Returns a one-element list holding a single range from start to end.
        return Collections.singletonList(new RevisionRange(start, end));
    }
}
