/*
 * Maps revisions from a `Source` to persisted `CrucibleRevision` records, keeps their cached
 * details current, keeps stored copies of their content and serves that content. Lookups and
 * creation go through `FileRevisionManager`. Details from a `RepositorySource` are refreshed
 * inline. Details from other sources are refreshed by one background `Updater` per revision id,
 * tracked in `updateTracker`, and callers may block until that update finishes. `updateDetails`
 * writes through a separate Hibernate session and then refreshes the caller's instance, and every
 * write path pairs begin/commit with `rollbackTransactionIfNotCommitted` in a finally block.
 */
package com.evbevex.crucible.revision.managers;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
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
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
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

@Service("contentManager")
public class DefaultContentManager implements ContentManager {
    /**
     * Filled in by the autowired setter near the end of the class; every source lookup and
     * patch-source test goes through it.
     */
    private SourceFactory sourceFactory;

    /**
     * A pool of exactly one thread, so queued revision updates run one at a time in submission
     * order.
     */
    private final ExecutorService updaters;
    /**
     * Ids of revisions whose `Updater` is queued or running. The set's own monitor guards it and
     * is also what waiting callers block on.
     */
    private final Set<Integer> updateTracker = new HashSet<Integer>();

    public DefaultContentManager() {
        updaters = Executors.newFixedThreadPool(1, new ConfigurableThreadFactory("ContentManagerUpdateThread", true));
    }


    @Autowired
    private UnreadManager unreadManager;
    
    @Autowired
    private UnreadFileManager unreadFileManager;

    /**
     * Current Hibernate session as supplied by `HibernateUtil`, used here for flush, refresh and
     * delete.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    @Override
    public FRXDO makeFRXDO(FileRevisionExtraInfo frx, Principal principal, User currentUser, String keywordOpts, boolean sideBySide, boolean softWrap, boolean allowContentFetch) {
        if (frx.getFrxRevisions() == null || frx.getFrxRevisions().size() == 0) {
            Logs.APP_LOG.warn("Cannot find any revisions in FRX with id \"" + frx.getId() + "\"");
            return null;
        } else {
            Source source = sourceFactory.getSource(frx.getFileRevision().getSourceName(), principal);
            checkFRX(frx, source);
            boolean displayable = frx.getFileRevision().isStored() || source.isAvailable();
            return new FRXDO(this, unreadManager, unreadFileManager, getUserProfileManager(), frx, principal, currentUser, keywordOpts, sideBySide, softWrap, sourceFactory, displayable, allowContentFetch);
        }
    }
    @Autowired
    private UserProfileManager userProfileManager;

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /**
     * Both revision checks pass `false`, so for non-repository sources they only queue a
     * background update and return at once.
     */
    private void checkFRX(FileRevisionExtraInfo frx, Source source) {
        checkRevisionDetails(frx.getFileRevision(), source, false);
        if (frx.getFromRevision() != null) {
            checkRevisionDetails(frx.getFromRevision(), source, false);
        }
        fixNullFromOnPatchCopy(frx, source);
    }

    /**
     * Stores a copy only when all four hold: the source is available and storable, the project
     * keeps revisions, and no copy exists yet.
     */
    private void checkAndStoreContents(Project project, CrucibleRevision cruRev, Source source) {
        if (source.isAvailable() && source.isStorable() && project.isStoreRevisions() && !cruRev.isStored()) {
            tryStoreRevision(cruRev, source);
        }
    }

    /**
     * Copies the revision into a temp file and saves it as an upload item in its own transaction.
     * Deletions are not copied, so an empty temp file is uploaded for them. Any exception is
     * logged and yields false. The finally block rolls back an uncommitted transaction and always
     * deletes the temp file.
     */
    private boolean tryStoreRevision(CrucibleRevision cruRev, Source source) {
        File file = null;
        try {
            file = File.createTempFile("crucible", null);
            if (cruRev.isDeletion() == null || !cruRev.isDeletion()) {
                source.copyFile(cruRev, file);
            }
            HibernateUtil.beginTransaction();
            User author = CrucibleUserManager.getUserByName(cruRev.getAuthorName());
            UploadItem ui = UploadManager.createUploadItem(author, cruRev.getFileName(), file, guessContentType(cruRev), "stored", getTextEncoding(cruRev, source));
            cruRev.setUploadItem(ui);
            HibernateUtil.commitTransaction();
            return true;
        } catch (Exception e) {
            Logs.APP_LOG.warn("Couldn't store revision " + cruRev, e);
            return false;
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
            IOHelper.deleteFile(file);
        }
    }

    /**
     * Binary or oversize revisions get no encoding; otherwise this is the charset name the source
     * reports, or null when it reports none.
     */
    private String getTextEncoding(CrucibleRevision cruRev, Source source) throws SourceException {
        if (cruRev.isBinaryOrOversize()) {
            return null;
        }
        Charset cs = source.getTextEncoding(cruRev);
        return cs == null ? null : cs.name();
    }

    /**
     * Looks up the lower-cased file name in the configured MIME map, so "Foo.TXT" is looked up as
     * "foo.txt". Without a match, only an explicit `isBinary` of true gives
     * "application/octet-stream"; a null flag falls through to "text/plain".
     */
    public String guessContentType(CrucibleRevision cruRev) {
        FileNameMap fnm = AppConfig.getsConfig().getRawMimeMap();
        String guess = fnm.getContentTypeFor(cruRev.getFileName().toLowerCase(Locale.US));
        if (guess != null) return guess.toLowerCase(Locale.US);

        if (cruRev.isBinary() != null && cruRev.isBinary()) {
            return "application/octet-stream";
        } else {
            //make a wild guess that it's text
            return "text/plain";
        }
    }

    /**
     * Applies only to a copied file from a patch source whose FRX lacks a from revision. It
     * rebuilds the patch's file revisions and looks up the sibling revision by replacing every
     * ":T" with ":F" (e.g. "a:T" becomes "a:F"). That revision is then inserted at index 0. IO and
     * patch errors are logged and leave the FRX unchanged.
     */
    private void fixNullFromOnPatchCopy(FileRevisionExtraInfo frx, Source source) {
        if (frx.getFromRevision() == null && sourceFactory.isPatchSource(source) && isTrue(frx.getFileRevision().isCopied())) {
            Patch p = PatchManager.findPatch(frx.getFileRevision());
            try {
                PatchManager.createFileRevisions(p);
                CrucibleRevision cr = FileRevisionManager.findRevision(source.getName(), frx.getFileRevision().getPath(), frx.getFileRevision().getRevision().replaceAll(":T", ":F"));
                frx.addRevision(0, cr);
            } catch (IOException e) {
                Logs.APP_LOG.error("Unable to update copy patch", e);
            } catch (PatchException e) {
                Logs.APP_LOG.error("Unable to update copy patch", e);
            }
        }
    }

    /**
     * Background job that refreshes one revision in its own transaction and session on the updater
     * thread. It reloads the entity by id rather than sharing the caller's instance.
     */
    private class Updater implements Runnable {
        Source source;
        TxHelper txHelper = new TxHelper();
        Integer cruRevId;

        private Updater(Source source, Integer cruRevId) {
            this.source = source;
            this.cruRevId = cruRevId;
        }

        /**
         * Any exception is logged and dropped. The finally block always rolls back if needed,
         * closes this thread's session, and removes the id with `notifyAll` so synchronous callers
         * in `updateRevision` wake up.
         */
        @Override
        public void run() {
            try {
                HibernateUtil.beginTransaction();
                CrucibleRevision cruRev = FileRevisionManager.getById(cruRevId);

                checkPatch(cruRev, source);

                FileRevisionInfo fri = source.getFileRevisionInfo(cruRev.getPath(), cruRev.getRevision());
                updateDetails(cruRev, fri);
                HibernateUtil.commitTransaction();
                Logs.APP_LOG.debug("Saved details for " + cruRev);
            } catch (Exception e) {
                Logs.APP_LOG.warn("Couldn't update details on Crucible Revision", e);
            } finally {
                HibernateUtil.rollbackTransactionIfNotCommitted();
                HibernateUtil.closeSession();
                synchronized (updateTracker) {
                    updateTracker.remove(cruRevId);
                    updateTracker.notifyAll();
                }
            }
        }
    }

    /**
     * Queues at most one `Updater` per revision id: a second call for an id still in the set is
     * not resubmitted. In synchronous mode it loops on `wait()`, which releases the monitor so the
     * `Updater`'s finally block can remove the id. Interrupts are swallowed and the wait resumes.
     */
    private void updateRevision(CrucibleRevision cruRev, Source source, boolean synchronous) {
        synchronized (updateTracker) {
            if (!updateTracker.contains(cruRev.getId())) {
                updateTracker.add(cruRev.getId());
                updaters.submit(new Updater(source, cruRev.getId()));
            }

            if (synchronous) {
                while (updateTracker.contains(cruRev.getId())) {
                    try {
                        updateTracker.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void checkRevisionDetailsIfQuick(CrucibleRevision cruRev, Source source) {
        if (source instanceof RepositorySource) {
            checkRevisionDetails(cruRev, source, false);
        }
    }

    /**
     * Does nothing when the source is unavailable or the revision is current. Repository sources
     * update inline, catching only `FileRevisionException`; other exceptions propagate after the
     * rollback in finally. Other sources go to the background updater.
     */
    private void checkRevisionDetails(CrucibleRevision cruRev, Source source, boolean synchronous) {
        if (!source.isAvailable()) {
            return;
        }
        if (needsUpdate(cruRev)) {
            if (source instanceof RepositorySource) {
                try {
                    HibernateUtil.beginTransaction();
                    FileRevisionInfo fri = source.getFileRevisionInfo(cruRev.getPath(), cruRev.getRevision());
                    updateDetails(cruRev, fri);
                    HibernateUtil.commitTransaction();
                } catch (FileRevisionException e) {
                    Logs.APP_LOG.error("Couldn't update details on Crucible Revision " + cruRev, e);
                } finally {
                    HibernateUtil.rollbackTransactionIfNotCommitted();
                }

            } else {
                updateRevision(cruRev, source, synchronous);
            }
        }
    }

    @Override
    public void checkRevisionDetailsSynchronously(CrucibleRevision cruRev, Source source) {
        checkRevisionDetails(cruRev, source, true);
    }

    /**
     * Flushes the current session before writing through a separate singleton session, then
     * refreshes `originalRevision` so the caller's instance shows those writes. Incoming details
     * are merged with `putAll`, so existing keys not in `fri` stay. Author and commit date are
     * only replaced when present. Only the exact string "true" marks a deletion, so "yes" stores
     * false. Stamping `DETAIL_VERSION` lets `needsUpdate` pass later, provided the deletion flag
     * and author are also set.
     */
    private void updateDetails(CrucibleRevision originalRevision, FileRevisionInfo fri) {
        session().flush();
        final Integer id = originalRevision.getId();
        HibernateUtil.withSingletonSession(new HibernateUtil.WithSessionVisitor<Void>() {
            @Override
            public Void withSession(Session s) {
                CrucibleRevision cruRev = (CrucibleRevision) s.get(CrucibleRevision.class, id);
                Map<String, String> maybeDetails = fri.getDetails();
                cruRev.getDetails().putAll(maybeDetails);

                String authorName = maybeDetails.get("author");
                if (authorName != null) {
                    cruRev.setAuthorName(authorName);
                }

                String commitDateStr = maybeDetails.get("commit_date");
                if (commitDateStr != null) {
                    Date commitDate = strToDate(commitDateStr);
                    cruRev.setCommitDate(commitDate);
                }

                String deleted = maybeDetails.get("deleted");
                if (deleted != null) {
                    cruRev.setDeletion("true".equals(deleted));
                }

                cruRev.setFileType(getFileType(fri));
                cruRev.setDetailVersion(DETAIL_VERSION);
                return null;
            }
        });
        session().refresh(originalRevision);
    }

    /**
     * Stores the counts as decimal strings under "linesAdded" and "linesRemoved". It returns false
     * and writes nothing if the pair or either count is null, or if the source fails.
     */
    private boolean updateLinesAdded(CrucibleRevision cruRev, PatchSource source) {
        try {
            Pair<Integer, Integer> lineDetails = source.getLinesAddedRemoved(cruRev);
            if (lineDetails == null || lineDetails.getFirst() == null || lineDetails.getSecond() == null) {
                return false;
            } else {
                cruRev.getDetails().put("linesAdded", lineDetails.getFirst().toString());
                cruRev.getDetails().put("linesRemoved", lineDetails.getSecond().toString());
                return true;
            }
        } catch (FileRevisionException e) {
            Logs.APP_LOG.warn("Problem getting lines added/removed", e);
            return false;
        }
    }

    /**
     * Patch sources only. A patch upload with no charset gets "UTF-8", and line counts are
     * computed once, when "linesAdded" is still absent.
     */
    private void checkPatch(CrucibleRevision cruRev, Source source) {
        if (sourceFactory.isPatchSource(source)) {
            PatchSource ps = (PatchSource) source;
            Patch p = PatchManager.findPatch(cruRev);
            if (p != null && p.getUploadItem().getCharset() == null) {
                p.getUploadItem().setCharset("UTF-8");
            }
            if (cruRev.getDetail("linesAdded") == null) {
                updateLinesAdded(cruRev, ps);
            }
        }
    }

    @Override
    public boolean needsUpdate(CrucibleRevision cruRev) {
        return !DETAIL_VERSION.equals(cruRev.getDetailVersion()) || cruRev.isDeletion() == null
                || StringUtil.nullOrEmpty(cruRev.getAuthorName());
    }

    @Override
    public Source getSource(String sourceName, Principal principal) {
        return sourceFactory.getSource(sourceName, principal);
    }

    @Override
    public CrucibleRevision getCrucibleRevision(Source source, RevInfoKey revInfoKey) {
        return getCrucibleRevision(source, revInfoKey.getPath().getPath(), revInfoKey.getRev());
    }

    @Override
    public CrucibleRevision getCrucibleRevision(Source source, String path, String revision) {
        return getCrucibleRevision(source, path, revision, false);
    }

    @Override
    public CrucibleRevision getCrucibleRevision(Source source, String path, String revision, boolean suppressErrors) {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), path, revision);
        if (cruRev == null || needsUpdate(cruRev)) {
            FileRevisionInfo fri = null;
            try {
                fri = source.getFileRevisionInfo(path, revision);
            } catch (FileRevisionException e) {
                if (!suppressErrors) {
                    Logs.APP_LOG.error("couldn't get FileRevisionInfo for " + path + " " + revision, e);
                }
            }
            if (fri != null) {
                cruRev = makeCrucibleRevision(source.getName(), fri);
            }
        }
        return cruRev;
    }

    @Override
    public Integer getCrucibleRevisionId(Source source, String path, String revision) {
        Integer id = FileRevisionManager.findCrucibleRevisionId(source.getName(), path, revision);
        if (id == null) {
            CrucibleRevision cruRev = FileRevisionManager.createRevision(source.getName(), path, revision, revision, new Date());
            id = cruRev.getId();
        }
        return id;
    }

    @Override
    public CrucibleRevision getLazyCrucibleRevision(Source source, RevInfoKey key) {
        return getLazyCrucibleRevision(source, key.getPath().getPath(), key.getRev());
    }

    @Override
    public CrucibleRevision getLazyCrucibleRevision(Source source, String path, String revision) {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(source.getName(), path, revision);
        if (cruRev == null) {
            String displayRevision = source.getDisplayRevision(revision);
            cruRev = FileRevisionManager.createRevision(source.getName(), path, revision, displayRevision, new Date());
        }
        return cruRev;
    }

    @Override
    public Map<RevInfoKey, CrucibleRevision> getLazyCrucibleRevisions(Source source, List<RevInfoKey> keys) {
        return FileRevisionManager.createRevisions(source.getName(), keys, source, new Date());
    }

    @Override
    public Map<RevInfoKey, CrucibleRevision> findCrucibleRevisions(Source source, List<RevInfoKey> keys) {
        Collection<CrucibleRevision> revisions = FileRevisionManager.findRevisions(source.getName(), keys);
        Map<RevInfoKey, CrucibleRevision> result = new HashMap<RevInfoKey, CrucibleRevision>();
        for (CrucibleRevision rev : revisions) {
			if (rev != null) {
            	result.put(rev.getRevInfoKey(), rev);
			}
        }
        return result;
    }

    @Override
    public CrucibleRevision getLazyCrucibleRevisionById(int cruRevId) {
        return FileRevisionManager.getById(cruRevId);
    }

    @Override
    public String getContentType(CrucibleRevision cruRev) {
        if (cruRev.isStored() && cruRev.getUploadItem().getOriginalContentType() != null) {
            return cruRev.getUploadItem().getOriginalContentType();
        } else {
            return guessContentType(cruRev);
        }
    }

    @Override
    public InputStream getRawContents(CrucibleRevision cruRev, Principal principal, Disposer disposer) throws Exception {
        Source source = sourceFactory.getSource(cruRev.getSourceName(), principal);
        if (!source.isAuthorized()) {
            return null;
        }
        if (cruRev.isStored()) {
            return new FileInputStream(cruRev.getUploadItem().getItemFile());
        } else if (source.isAvailable()) {
            File file = disposer.newDisposedTmpFile();
            source.copyFile(cruRev, file);
            return new FileInputStream(file);
        }
        return null;
    }

    @Override
    public CrucibleRevision makeCrucibleRevision(String sourceName, FileRevisionInfo fri) {
        HibernateUtil.ensureTransaction();
        CrucibleRevision cruRev = FileRevisionManager.createRevision(sourceName, fri.getPath(), fri.getRevision(), fri.getRevisionDisplayName(), new Date());
        if (needsUpdate(cruRev) || detailsUpdated(cruRev, fri.getDetails())) {
            updateDetails(cruRev, fri);
        }
        return cruRev;
    }

    @Override
    public List<CrucibleRevision> makeCrucibleRevisions(Source source, List<FileRevisionInfo> fris) {
        HibernateUtil.ensureTransaction();
        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(fris.size());
        Map<FileRevisionInfo,CrucibleRevision> revisionsMap = FileRevisionManager.createRevisionsFromFRIs(source, fris, new Date());
        for (Map.Entry<FileRevisionInfo, CrucibleRevision> revMap : revisionsMap.entrySet()) {
            FileRevisionInfo fri = revMap.getKey();
            CrucibleRevision cruRev = revMap.getValue();

            if (needsUpdate(cruRev) || detailsUpdated(cruRev, fri.getDetails())) {
                updateDetails(cruRev, fri);
            }
            revisions.add(cruRev);
        }
        return revisions;
    }

    @Override
    public CrucibleRevision makeMinimalCrucibleRevision(String sourceName, String path, String revision, boolean deleted, Map<String, String> maybeDetails) {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(sourceName, path, revision);
        if (cruRev == null || cruRev.isDeletion() == null || detailsUpdated(cruRev, maybeDetails)) {
            HibernateUtil.beginTransaction();
            if (cruRev == null) {
                cruRev = FileRevisionManager.createRevision(sourceName, path, revision, revision, new Date());
            }
            cruRev.setDeletion(deleted);

            if (maybeDetails != null) {
                cruRev.getDetails().putAll(maybeDetails);

                String authorName = maybeDetails.get("author");
                if (authorName != null) {
                    cruRev.setAuthorName(authorName);
                }

                String commitDateStr = maybeDetails.get("commit_date");
                Date commitDate = strToDate(commitDateStr);
                cruRev.setCommitDate(commitDate);
            }
            session().flush();
            HibernateUtil.commitTransaction();
        }
        return cruRev;
    }

    /**
     * A null or empty map never counts as a change. Otherwise it reports a change when the
     * incoming "deleted" value differs from the stored flag, when any incoming key is missing, or
     * when any value differs. Values compare with null treated as empty, so a stored "" matches an
     * incoming null.
     */
    private boolean detailsUpdated(CrucibleRevision cruRev, Map<String, String> maybeDetails) {
        if (maybeDetails != null && !maybeDetails.isEmpty()) {
            Boolean delete0 = cruRev.isDeletion();
            String deleteStr1 = maybeDetails.get("deleted");
            Boolean deleted1 = deleteStr1 == null ? null : deleteStr1.equals("true");
            if ((delete0 == null && deleted1 != null) || (!delete0.equals(deleted1))) {
                return true;
            }
            Map<String, String> details = cruRev.getDetails();
            if (!details.keySet().containsAll(maybeDetails.keySet())) {
                return true;
            }
            for (Map.Entry<String, String> entry : maybeDetails.entrySet()) {
                if (!StringUtil.equalsWithNullsAsEmpty(entry.getValue(), details.get(entry.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Expects epoch milliseconds, e.g. "1000" gives one second after the epoch. Null or
     * non-numeric input yields null, with a debug log for the latter.
     */
    private Date strToDate(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        try {
            return new Date(Long.parseLong(dateStr));
        } catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Date detail passed by SCM not a long timestamp: " + dateStr);
            return null;
        }
    }


    /**
     * Only a "filetype" detail equal to "dir" gives a directory; a missing or any other value
     * gives a file.
     */
    private String getFileType(FileRevisionInfo fri) {
        String s = (String)fri.getDetails().get("filetype");
        boolean isDir = "dir".equals(s);
        return isDir ? FileType.DIRECTORY.toString() : FileType.FILE.toString();
    }

    /**
     * Null or empty details give null; a non-numeric value is logged as an error and also gives
     * null.
     */
    public static Integer getIntegerDetail(CrucibleRevision cruRev, String key) {
        String detail = cruRev.getDetail(key);
        if (StringUtil.nullOrEmpty(detail)) {
            return null;
        } else {
            try {
                return Integer.parseInt(detail);
            } catch (NumberFormatException e) {
                Logs.APP_LOG.error(key + "is not an Integer detail", e);
                return null;
            }
        }
    }

    /**
     * Compares against the enum's `name()`, while `getFileType` stores `toString()`.
     */
    private static boolean isDirectory(CrucibleRevision cruRev) {
        return FileType.DIRECTORY.name().equals(cruRev.getFileType());
    }

    @Autowired
    public void setSourceFactory(SourceFactory sourceFactory) {
        this.sourceFactory = sourceFactory;
    }

    @Override
    public IndexedLineReader getContents(Source source, Project project, CrucibleRevision cruRev, Disposer disposer, String keywordOpts) throws Exception {
        checkAndStoreContents(project, cruRev, source);

        if (cruRev.isBinaryOrOversize()) {
            return null;
        } else if (cruRev.isStored()) {
            try {
                return cruRev.getUploadItem().getContents(disposer);
            } catch (FileNotFoundException e) {
                // the stored copy is gone; for repository sources drop the upload item and read from the source instead
                if (source instanceof RepositorySource || source instanceof SCMSource) {
                    Logs.APP_LOG.info("Cached Review Content is missing: " + e.getMessage() + ". Will attempt retrieval from SCM: " + source.getName());
                    try {
                        // The upload item is detached from the revision before it is deleted, and
                        // both changes are committed together.
                        HibernateUtil.beginTransaction();
                        UploadItem uploadItem = cruRev.getUploadItem();
                        cruRev.setUploadItem(null);
                        session().delete(uploadItem);
                        HibernateUtil.commitTransaction();
                    } catch(DbException dbException) {
                        // ignored; contents are still fetched from the source below
                    } finally {
                        HibernateUtil.rollbackTransactionIfNotCommitted();
                    }
                 } else {
                    Logs.APP_LOG.error("The file containing uploaded content for path '" + cruRev.getPath() +
                         "' from source '" + source.getName() + "' is missing: " + e.getMessage() + ".");
                }
            }
        }

        if (source.isAvailable()) {
            return source.getFileContents(cruRev, keywordOpts, disposer);
        } else {
            return null;
        }
    }

    @Override
    public FileRevisionInfo loopBackFRI(CrucibleRevision cruRev) {
        return new FileRevisionInfo(cruRev.getDetail("branch"),
                getDiffRevKeyFromCache(cruRev),
                cruRev.getRevision(),
                cruRev.getRevisionDisplayName(),
                cruRev.getAuthorName(),
                cruRev.getPath(),
                cruRev.getCommitDate(),
                cruRev.getDetail("comment"),
                isTrue(cruRev.isDeletion()),
                isTrue(cruRev.isBinary()),
                isDirectory(cruRev),
                cruRev.isDetailSetTrue("annotatable"),
                isTrue(cruRev.isAdded()),
                isTrue(cruRev.isModified()),
                isTrue(cruRev.isMoved()),
                isTrue(cruRev.isCopied()),
                getIntegerDetail(cruRev, "linesAdded"),
                getIntegerDetail(cruRev, "linesRemoved"),
                isTrue(cruRev.isOversize()));

    }

    /**
     * Null-safe unboxing that treats null as false.
     */
    private static boolean isTrue(Boolean value) {
        return (value != null && value);
    }
    
    @Override
    public RevInfoKey getDiffRevKeyFromCache(CrucibleRevision cruRev) {
        String rev = cruRev.getDetail("diffRevision");
        String path = cruRev.getDetail("diffPath");
        return (rev == null || path == null) ? null : new RevInfoKey(new Path(path), rev);
    }
}
