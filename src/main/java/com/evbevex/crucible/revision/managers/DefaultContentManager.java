package com.evbevex.crucible.revision.managers;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StringIndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Abstracts away model and presentation layer concerns involving content.
 *
 */
@AvailableToPlugins
@Service("contentManager")
public class DefaultContentManager implements ContentManager
{
    private SourceFactory sourceFactory;
    private final ExecutorService updaters;
    /**
     * Ids of revisions with an Updater queued or running. Guarded by its own monitor, which also
     * carries the wait/notify between the updater thread and synchronous callers. An id is present
     * from submission until its run ends, whether the run succeeds or fails.
     */
    private final Set<Integer> updateTracker = new HashSet<Integer>();

    @Autowired
    private UnreadManager unreadManager;
    @Autowired
    private UnreadFileManager unreadFileManager;
    @Autowired
    private UserProfileManager userProfileManager;
    @Autowired
    private UserManager userManager;

	public DefaultContentManager()
	{
		// A single worker thread, so background detail updates run one at a time, in the order
		// they were submitted.
		updaters = Executors.newFixedThreadPool(1, new ConfigurableThreadFactory("ContentManagerUpdateThread", true));
	}

	private static Session session()
    {
        return HibernateUtil.currentSession();
    }


    public FRXDO makeFRXDO(FileRevisionExtraInfo frx, Principal principal, User currentUser,
        String keywordOpts, boolean sideBySide, boolean softWrap, boolean allowContentFetch)
    {
        // Callers must handle null here.
        if (frx.getFrxRevisions() == null || frx.getFrxRevisions().size() == 0)
        {
            Logs.APP_LOG.warn("Cannot find any revisions in FRX with id \"" + frx.getId() + "\"");
            // An FRXObject without any actual revisions can't exist. So return null.
            return null;
        } else
        {
            Source source = sourceFactory.getSource(frx.getFileRevision().getSourceName(), principal);
            checkFRX(frx, source);
            // Content can be shown if it was stored locally, even when the source is unreachable.
            boolean displayable = frx.getFileRevision().isStored() || source.isAvailable();
            return new FRXDO(this, unreadManager, unreadFileManager, this.getUserProfileManager(),
                frx, principal, currentUser, keywordOpts, sideBySide, softWrap, sourceFactory, displayable,
                    allowContentFetch);
        }
    }

    public UserProfileManager getUserProfileManager()
    {
        return userProfileManager;
    }

    /**
     * Some extra checks on the revisions from a Source, that they are up to date
     *
     * @param frx    The FRX made them
     * @param source to check
     */
    private void checkFRX(FileRevisionExtraInfo frx, Source source)
    {
        checkRevisionDetails(frx.getFileRevision(), source, false);
        if (frx.getFromRevision() != null)
            checkRevisionDetails(frx.getFromRevision(), source, false);

        fixNullFromOnPatchCopy(frx, source);
    }

    private void checkAndStoreContents(Project project, CrucibleRevision cruRev, Source source)
    {
        // Stores only once, and only when the source can supply and store content and the project
        // keeps revisions.
        if (source.isAvailable() && source.isStorable() && project.isStoreRevisions() && !cruRev.isStored())
            tryStoreRevision(cruRev, source);
    }

    private boolean tryStoreRevision(CrucibleRevision cruRev, Source source)
    {
        File file = null;
        try
        {
            file = File.createTempFile("crucible", null);
            // An unknown deletion flag counts as not deleted. A deleted revision stores an empty
            // temp file.
            if (cruRev.isDeletion() == null || cruRev.isDeletion() == false)
                source.copyFile(cruRev, file);
            // The transaction starts only after the content is copied into the temp file. A
            // failure before the commit is logged, returns false and is rolled back in finally.
            HibernateUtil.beginTransaction();
            User author = userManager.getUser(cruRev.getAuthorName());
            UploadItem ui = UploadManager
                .createUploadItem(author, cruRev.getFileName(), file, guessContentType(cruRev), "stored", getTextEncoding(cruRev, source));
            cruRev.setUploadItem(ui);
            HibernateUtil.commitTransaction();
            return true;
        } catch (Exception e)
        {
            Logs.APP_LOG.warn("Couldn't store revision " + cruRev, e);
            return false;
        }
        finally
        {
            HibernateUtil.rollbackTransactionIfNotCommitted();
            // The temp file is deleted whether or not storing succeeded.
            IOHelper.deleteFile(file);
        }
    }

    private String getTextEncoding(CrucibleRevision cruRev, Source source) throws SourceException
    {
        // Binary or oversize revisions get no text encoding.
        if (cruRev.isBinaryOrOversize())
            return null;
        final Charset charset = source.getTextEncoding(cruRev);
        return (charset == null) ? null : charset.name();
    }

    /**
     * @param cruRev to find the content type for
     * @return The content type. Guess if the actual content type is not known.
     */
    public String guessContentType(CrucibleRevision cruRev)
    {
        FileNameMap fileNameMap = AppConfig.getsConfig().getRawMimeMap();
        // Lower-cased with Locale.US so the lookup does not depend on the default locale.
        String guess = fileNameMap.getContentTypeFor(cruRev.getFileName().toLowerCase(Locale.US));
        if (guess != null)
            return guess.toLowerCase(Locale.US);
        // An unknown binary flag is treated as text.
        if (cruRev.isBinary()!=null && cruRev.isBinary())
            return "application/octet-stream";
        else
            return "text/plain";
    }

    /**
     * If the review item is a patch and its a copy, we should have a base revision known, if
     * it doesn't have one, for some reason someone has just posted patch to us.
     *
     * @param frx    The FRX that may need fixing
     * @param source Source associated with this revisioninfo
     */
    private void fixNullFromOnPatchCopy(FileRevisionExtraInfo frx, Source source)
    {
        // Applies only to a copied revision from a patch source that has no from revision; a null
        // copied flag counts as false.
        if (frx.getFromRevision() == null && sourceFactory.isPatchSource(source) && isTrue(frx.getFileRevision().isCopied()))
        {
            Patch p = PatchManager.findPatch(frx.getFileRevision());
            try
            {
                // The patch's file revisions are created first, so the base revision can then be
                // found.
                PatchManager.createFileRevisions(p);
                CrucibleRevision cr = FileRevisionManager.findRevision(source.getName(),
                        frx.getFileRevision().getPath(),
                        PatchRevision.fromCrucibleRevision(frx.getFileRevision()).getFromRevision().toString());
                // Inserted at the front, ahead of the patched revision.
                frx.addRevision(0, cr);
            } catch (IOException e)
            {
                Logs.APP_LOG.error("Unable to update copy patch", e);
            } catch (PatchException e)
            {
                Logs.APP_LOG.error("Unable to update copy patch", e);
            }
        }
    }

    private class Updater implements Runnable
    {
		Source source;
        TxHelper txHelper = new TxHelper();
        Integer cruRevId;

        /**
         * Holds the id rather than the entity because run() executes on the worker thread with its
         * own session, and reloads the revision there.
         */
        private Updater(Source source, Integer cruRevId)
		{
			this.source = source;
            this.cruRevId = cruRevId;
		}

		public void run() {
            try
            {
                // Patch fixes and detail updates share one transaction, so the charset and line
                // counts set by checkPatch persist only if the commit is reached.
                HibernateUtil.beginTransaction();
                CrucibleRevision cruRev = FileRevisionManager.getById(cruRevId);
                checkPatch(cruRev, source);
                FileRevisionInfo fri = source.getFileRevisionInfo(cruRev.getPath(), cruRev.getRevision());
                updateDetails(cruRev, fri);
                HibernateUtil.commitTransaction();
                Logs.APP_LOG.debug("Saved details for " + cruRev);
            }
            catch (Exception e)
            {
                Logs.APP_LOG.warn("Couldn't update details on Crucible Revision",e);
            }
            finally
            {
                HibernateUtil.rollbackTransactionIfNotCommitted();
                // The worker thread reuses its session across runs, so each run closes it.
                HibernateUtil.closeSession();
                // Removing the id and notifying must happen in finally. Otherwise a failed update
                // would leave the id tracked, and a synchronous caller waiting on it would block
                // forever.
                synchronized (updateTracker)
                {
                    updateTracker.remove(cruRevId);
                    updateTracker.notifyAll();
                }
            }
		}
	}

	private void updateRevision(CrucibleRevision cruRev, Source source, boolean synchronous)
	{
        // put in the update queue
        synchronized (updateTracker)
        {
            // Deduplicates work: a revision already queued or running is not submitted again. A
            // synchronous caller then waits on the existing run.
            if (!updateTracker.contains(cruRev.getId()))
            {
                updateTracker.add(cruRev.getId());
                updaters.submit(new Updater(source, cruRev.getId()));
            }
            if (synchronous)
            {
                // notifyAll fires when any revision finishes, so keep waiting until this
                // particular id has left the set. An interrupt does not end the wait.
                while (updateTracker.contains(cruRev.getId()))
                {
                    try
                    {
                        updateTracker.wait();
                    } catch (InterruptedException e)
                    {
                        // ignore
                    }
                }
            }
        }
	}

	/**
     * Ensures that the revisions in this frx are up to date, ie. the Date, filename etc.
     * If the revision was created in a source where metadata is fiddly to get/set for each one,
     * we are lazy and generate a minimal date up front and fill in the details later. This allows us to restrict
     * background reading to just what is required to actually display the metadata the user wants to read.
     *
     * @param cruRev      The revision in question
     * @param source      Source it came from. Might not be the same source linked to it, as they can be 'associated'
     */
	public void checkRevisionDetailsIfQuick(CrucibleRevision cruRev, Source source)
	{
		// Only repository sources are checked here; for other sources this never queues background
		// work.
		if (source instanceof RepositorySource)
			checkRevisionDetails(cruRev, source, false);
	}

	private void checkRevisionDetails(CrucibleRevision cruRev, Source source, boolean synchronous)
	{
		// With the source unreachable nothing is fetched, and the revision stays stale until a
		// later check.
		if (!source.isAvailable())
		{
			return;
		}
		if (needsUpdate(cruRev))
		{
			// Repository sources are updated inline on the caller's thread. Every other source
			// goes through the background updater, and the caller waits only if synchronous is
			// set.
			if (source instanceof RepositorySource)
			{
				try
				{
					FileRevisionInfo fri = source.getFileRevisionInfo(cruRev.getPath(), cruRev.getRevision());
					updateDetails(cruRev, fri);
				}
				catch (FileRevisionException e)
				{
					// The detail version is left unchanged, so the next check tries again.
					Logs.APP_LOG.error("Couldn't update details on Crucible Revision " + cruRev, e);
					return;
				}
			}
			else
			{
				updateRevision(cruRev, source, synchronous);
			}
		}
	}


	/**
	 * Ensures that the revisions in this frx are up to date, ie. the Date, filename etc.
	 * If the revision was created in a source where metadata is fiddly to get/set for each one,
	 * we are lazy and generate a minimal date up front and fill in the details later. This allows us to restrict
	 * background reading to just what is required to actually display the metadata the user wants to read.
	 *
	 * @param cruRev The revision in question
	 * @param source Source it came from. Might not be the same source linked to it, as they can be 'associated'
	 */
	public void checkRevisionDetailsSynchronously(CrucibleRevision cruRev, Source source)
	{
		checkRevisionDetails(cruRev, source, true);
	}

	/**
	 * Ensures that this revision is up to date, ie. the Date, filename etc.
	 * If the revision was created in a source where metadata is fiddly to get/set for each one,
	 * we are lazy and generate a minimal date up front and fill in the details later. This allows us to restrict
	 * background reading to just what is required to actually display the metadata the user wants to read.
	 *
	 * @param originalRevision       The revision in question
	 * @param fri                    The revision info to take the details from
	 */
	private static void updateDetails(final CrucibleRevision originalRevision, final FileRevisionInfo fri)
	{
        final class UpdateDetailsVisitor implements HibernateUtil.WithSessionVisitor<Void>
        {

            private final String stringRepresentation = DefaultContentManager.class.getSimpleName() + '.' + "updateDetails";

            public Void withSession(Session s)
            {
                // if we previously tried and failed, revision will now be detached. re-get from session.
                CrucibleRevision cruRev = (CrucibleRevision) s.get(CrucibleRevision.class, originalRevision.getId());
                updateCrucibleRevisionDetails(s, cruRev, fri);
                return null;
            }

            public String toString() {
                return stringRepresentation;
            }

        }

        // The visitor may run more than once, and it writes through the session's own copy.
        // Refreshing afterwards makes the caller's instance show the stored values.
        HibernateUtil.withRetriableTransaction(new UpdateDetailsVisitor());
        session().refresh(originalRevision);
    }

    static void updateCrucibleRevisionDetails(Session s, CrucibleRevision cruRev, FileRevisionInfo fri)
    {
        // Rechecked here, so a retried or already completed update changes nothing.
        if (doesRevisionNeedUpdate(cruRev))
        {
            // these will store as details too
            Map<String,String> maybeDetails = fri.getDetails();
            // Every detail is copied first; the keys below are then also promoted to fields.
            cruRev.getDetails().putAll(maybeDetails);
            String authorName = maybeDetails.get("author");
            if (authorName != null)
                cruRev.setAuthorName(authorName);
            String commitDateStr = maybeDetails.get("commit_date");
            if (commitDateStr != null)
            {
                Date commitDate = StringUtil.strToDate(commitDateStr);
                cruRev.setCommitDate(commitDate);
            }
            String deleted = maybeDetails.get("deleted");
            if (deleted != null)
                cruRev.setDeletion("true".equals(deleted));
            cruRev.setFileType(getFileType(fri));
            // Stamping the current version stops needsUpdate from firing again, but only if
            // deletion is known and an author is set. With no author in the details, the revision
            // still counts as stale.
            cruRev.setDetailVersion(DETAIL_VERSION);
            s.update(cruRev);
        }
    }

    private boolean updateLinesAdded(CrucibleRevision cruRev, PatchSource source)
	{
		try
		{
			Pair<Integer, Integer> lineDetails = source.getLinesAddedRemoved(cruRev);

			// Nothing is stored unless both counts are present. linesAdded then stays absent, and
			// checkPatch tries again on its next run.
			if(lineDetails == null || lineDetails.getFirst()== null || lineDetails.getSecond() == null)
			{
				return false;
			}
			cruRev.getDetails().put("linesAdded", lineDetails.getFirst().toString());
			cruRev.getDetails().put("linesRemoved", lineDetails.getSecond().toString());
			return true;
		}
		catch (FileRevisionException e)
		{
			Logs.APP_LOG.warn("Problem getting lines added/removed", e);
			return false;
		}

	}

	private void checkPatch(CrucibleRevision cruRev, Source source)
	{
		if (sourceFactory.isPatchSource(source))
		{
			PatchSource ps = (PatchSource) source;
			Patch p = PatchManager.findPatch(cruRev);
			// Patch uploads with no charset recorded are read as UTF-8 from now on.
			if (p != null && p.getUploadItem().getCharset() == null)
			{
				p.getUploadItem().setCharset("UTF-8");
			}
			// Counts are computed once and kept as details.
			if (cruRev.getDetail("linesAdded") == null)
			{
				updateLinesAdded(cruRev, ps);
			}
		}
	}

	public boolean needsUpdate(CrucibleRevision cruRev)
	{
		return doesRevisionNeedUpdate(cruRev);
	}

    private static boolean doesRevisionNeedUpdate(CrucibleRevision cruRev) {
        // Stale when the detail version differs, the deletion flag is unknown, or the author is
        // null or empty.
        return !DETAIL_VERSION.equals(cruRev.getDetailVersion())
                || cruRev.isDeletion() == null
                || StringUtil.nullOrEmpty(cruRev.getAuthorName());
    }

    public Source getSource(String sourceName, Principal principal)
    {
        return sourceFactory.getSource(sourceName, principal);
    }

    public CrucibleRevision getCrucibleRevision(Source source, RevInfoKey revInfoKey)
    {
        return getCrucibleRevision(source, revInfoKey.getPath().getPath(), revInfoKey.getRev());
    }

    public CrucibleRevision getCrucibleRevision(Source source, String path, String revision)
    {
        return getCrucibleRevision(source, path, revision, false);
    }

    public CrucibleRevision getCrucibleRevision(Source source, String path, String revision, boolean suppressErrors)
    {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), path, revision);
        // A missing or stale revision is rebuilt from fresh info. If that info can't be fetched,
        // the stale revision, or null, is returned as is.
        if(cruRev == null || needsUpdate(cruRev))
        {
            FileRevisionInfo fri = null;
            try
            {
                fri = source.getFileRevisionInfo(path, revision);
            }
            catch (FileRevisionException e)
            {
                // suppressErrors only silences the log; the result can still be null.
                if(!suppressErrors)
                    Logs.APP_LOG.error("couldn't get FileRevisionInfo for " + path + " " + revision, e);
            }
            if (fri != null)
                cruRev = makeCrucibleRevision(source.getName(), fri);
        }
        return cruRev;
    }

    public CrucibleRevision getLazyCrucibleRevision(Source source, RevInfoKey key)
    {
        return getLazyCrucibleRevision(source, key.getPath().getPath(), key.getRev());
    }

    public CrucibleRevision getLazyCrucibleRevision(Source source, String path, String revision)
    {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), path, revision);
        // Created without asking the source for details: the raw revision, its display form and
        // the current date stand in until a check fills in the real details.
        if(cruRev == null)
        {
            String displayRevision = source.getDisplayRevision(revision);
            cruRev = FileRevisionManager.createRevision(source.getName(), path, revision, displayRevision, new Date());
        }
        return cruRev;
    }

    public Map<RevInfoKey, CrucibleRevision> getLazyCrucibleRevisions(Source source, List<RevInfoKey> keys)
    {
        return FileRevisionManager.createRevisions(source.getName(), keys, source, new Date());
    }

    public Map<RevInfoKey, CrucibleRevision> findCrucibleRevisions(final Source source, final List<RevInfoKey> keys)
    {
        final Collection<CrucibleRevision> revisions = CrucibleRevisionCreator.findRevisions(HibernateUtil.currentSession(),
                                                                                             source.getName(),
                                                                                             keys);
        final Map<RevInfoKey, CrucibleRevision> result = new HashMap<RevInfoKey, CrucibleRevision>();
        for (CrucibleRevision rev : revisions)
        {
            // Keys with no revision found are left out of the map.
            if (rev != null)
            {
                result.put(rev.getRevInfoKey(), rev);
            }
        }

        return result;
    }

    public CrucibleRevision getLazyCrucibleRevisionById(int cruRevId)
    {
        return FileRevisionManager.getById(cruRevId);
    }

    /**
     * @param cruRev to find the content type for
     * @return The content type. either exact, if we have it, or the guess in {@link DefaultContentManager#guessContentType}
     */
    public String getContentType(CrucibleRevision cruRev)
    {
        // An exact type recorded at upload wins over a guess from the file name.
        if (cruRev.isStored() && cruRev.getUploadItem().getOriginalContentType() != null)
            return cruRev.getUploadItem().getOriginalContentType();
        else
            return guessContentType(cruRev);
    }

    /**
     * @return raw bytes, use UploadManager to actually read the charset (if any) and deal with that.
     */
    public InputStream getRawContents(CrucibleRevision cruRev, Principal principal, Disposer disposer) throws Exception
    {
        // notice - No checkAndStoreContents - if we havent it, just read as normal
        Source source = sourceFactory.getSource(cruRev.getSourceName(), principal);
        // An unauthorized source gives null, the same as an unreachable one.
        if(!source.isAuthorized())
            return null;
        // Stored content is served even if the source is unreachable.
        if(cruRev.isStored())
            return new FileInputStream(cruRev.getUploadItem().getItemFile());
        else if (source.isAvailable())
        {
            // The temp file belongs to the disposer, which removes it.
            File file = disposer.newDisposedTmpFile();
            source.copyFile(cruRev, file);
            return new FileInputStream(file);
        }
        else return null;
    }

	public CrucibleRevision makeCrucibleRevision(String sourceName, FileRevisionInfo fri)
	{
        HibernateUtil.ensureTransaction();
		return FileRevisionManager.createRevision(sourceName, fri, new Date());
	}

	public List<CrucibleRevision> makeCrucibleRevisions(Source source, List<FileRevisionInfo> fris)
	{
        HibernateUtil.ensureTransaction();
        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(fris.size());
        Map<FileRevisionInfo, CrucibleRevision> revisionsMap =
                FileRevisionManager.createRevisionsFromFRIs(source, fris, new Date());
        // Result order follows the returned map, not the order of fris.
        revisions.addAll(revisionsMap.values());
        return revisions;
	}

    public CrucibleRevision makeMinimalCrucibleRevision(String sourceName, String path, String revision,
            boolean deleted, Map<String, String> maybeDetails) {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(sourceName, path, revision);
        // Writes only when the revision is missing, its deletion flag is unknown, or the given
        // details differ from those stored.
        if (cruRev == null || cruRev.isDeletion() == null || detailsUpdated(cruRev, maybeDetails))
        {
            HibernateUtil.beginTransaction();
            if (cruRev == null)
                cruRev = FileRevisionManager.createRevision(sourceName, path, revision, revision, new Date(), deleted, maybeDetails);
            else
            {
                cruRev.setDeletion(deleted);
                if (maybeDetails != null)
                    cruRev.getDetails().putAll(maybeDetails);
            }
            session().flush();
            HibernateUtil.commitTransaction();
		}
        return cruRev;
	}

    private boolean detailsUpdated(CrucibleRevision cruRev, Map<String, String> maybeDetails) {
        // Null or empty details never count as a change, even if the deletion state would differ.
        if (maybeDetails == null || maybeDetails.isEmpty()) {
            return false;
        }

        final Boolean previousDeleted = cruRev.isDeletion();
        final String deletedString = maybeDetails.get("deleted");
        // Example: stored deletion true with no "deleted" key gives null, which differs, so the
        // result is true.
        final Boolean newDeleted = deletedString == null ? null : deletedString.equals("true");
        if (!Objects.equal(previousDeleted, newDeleted)) {
            return true;
        }

        Map<String, String> details = cruRev.getDetails();
        if (!details.keySet().containsAll(maybeDetails.keySet())) {
            return true;
        }

        for (Map.Entry<String, String> entry : maybeDetails.entrySet()) {
            // Null and empty compare equal, so a stored "" matches an absent value.
            if (!StringUtil.equalsWithNullsAsEmpty(entry.getValue(), details.get(entry.getKey()))) {
                return true;
            }
        }

        return false;
    }

    private static String getFileType(FileRevisionInfo fri)
    {
        String fileTypeDetail = fri.getDetails().get("filetype");
        // Only the exact value "dir" means a directory; null or any other value means a file.
        boolean isDir = "dir".equals(fileTypeDetail);
        return isDir ? ContentManager.FileType.DIRECTORY.toString() : ContentManager.FileType.FILE.toString();
    }

    public static Integer getIntegerDetail(CrucibleRevision cruRev, String key)
    {
        String detail = cruRev.getDetail(key);
        // Null or empty gives null. "12" gives 12, while "12.0" is logged and gives null.
        if (StringUtil.nullOrEmpty(detail))
            return null;
        try
        {
            return Integer.parseInt(detail);
        }
        catch (NumberFormatException e)
        {
            Logs.APP_LOG.error(key + " is not an Integer detail", e);
            return null;
        }
    }

    @Override
    public RevInfoKey getDiffRevKeyFromCache(final CrucibleRevision cruRev) {
        String rev = cruRev.getDetail("diffRevision");
        String path = cruRev.getDetail("diffPath");
        // Both diffRevision and diffPath must be present; otherwise null.
        return rev != null && path != null ? new RevInfoKey(new com.evbevex.fisheye.Path(path), rev) : null;
    }

    private static boolean isDirectory(CrucibleRevision cruRev)
    {
        return FileType.DIRECTORY.name().equals(cruRev.getFileType());
    }

    private static boolean isTrue(Boolean value)
    {
        // Null counts as false.
        return value == null ? false : value;
    }

    @Autowired
    public void setSourceFactory(SourceFactory sourceFactory)
	{
		this.sourceFactory = sourceFactory;
	}

	/**
	 * @param cruRev -
	 * @param disposer -
     * @param keywordOpts -
	 * @return the contents
	 * @throws Exception on failure
	 */
	public IndexedLineReader getContents(Source source, Project project, CrucibleRevision cruRev, Disposer disposer, String keywordOpts)
			throws Exception
	{
		// Store first, so later reads come from the stored copy rather than the source.
		checkAndStoreContents(project, cruRev, source);
		// Deleted revisions read as empty, before the binary check.
		if (isTrue(cruRev.isDeletion())) // not shown in the UI or TLC but available via api, so shouldn't cause problems (meh)
			return new StringIndexedLineReader(Collections.<String>emptyList());
		// Binary or oversize content is never returned as lines.
		if (cruRev.isBinaryOrOversize())
			return null;
		if (cruRev.isStored())
		{
            try {
			    return cruRev.getUploadItem().getContents(disposer);
            } catch (FileNotFoundException e) {
                // For repository and SCM sources, the upload item whose file has gone is detached
                // and deleted. Later reads then see the revision as not stored and go straight to
                // the source. A database failure here is ignored, and this read still falls
                // through to the source.
                if (source instanceof RepositorySource || source instanceof SCMSource) {
                    Logs.APP_LOG.info("Cached Review Content is missing: " + e.getMessage() + ". Will attempt retrieval from SCM: " + source.getName());
                    // ignore missing file, it'll be fetched from SCM if available.
                    try {
                        HibernateUtil.beginTransaction();
                        final UploadItem uploadItem = cruRev.getUploadItem();
                        cruRev.setUploadItem(null);
                        session().delete(uploadItem);
                        HibernateUtil.commitTransaction();
                    } catch (DbException e1) {
                        // ignore
                    } finally {
                        HibernateUtil.rollbackTransactionIfNotCommitted();
                    }
                } else {
                    Logs.APP_LOG.error("The file containing uploaded content for path '" + cruRev.getPath() + "' from source '" + source.getName() + "' is missing: " + e.getMessage() + ".");
                }
            }
        }
        // The fallback for unstored content, or stored content whose file is missing.
        if (source.isAvailable())
        {
            return source.getFileContents(cruRev, keywordOpts, disposer);
        }
        return null;
    }

    /**
     * Rebuilt only from what the revision itself holds. Null flags become false, and absent line
     * counts stay null.
     */
    public FileRevisionInfo loopBackFRI(CrucibleRevision cruRev) {
        // may be missing some things.
        return new FileRevisionInfo(cruRev.getDetail("branch"), getDiffRevKeyFromCache(cruRev),
                cruRev.getRevision(),
                cruRev.getRevisionDisplayName(), cruRev.getAuthorName(),
                cruRev.getPath(), cruRev.getCommitDate(), cruRev.getDetail("comment"),
                isTrue(cruRev.isDeletion()), isTrue(cruRev.isBinary()),
                isDirectory(cruRev), cruRev.isDetailSetTrue("annotatable"),
                isTrue(cruRev.isAdded()), isTrue(cruRev.isModified()),
                isTrue(cruRev.isMoved()), isTrue(cruRev.isCopied()),
                getIntegerDetail(cruRev, "linesAdded"), getIntegerDetail(cruRev, "linesRemoved"),
                isTrue(cruRev.isOversize()));
    }
}
