/*
 * Adapts one named repository into a review source. The constructor resolves the repository
 * handle, checks the user's access and, only when the repository is running, acquires its engine,
 * recording a reason string whenever a step fails. Most other methods then go through that
 * engine's revision cache to look up file revisions, changesets, branches, authors, blame and
 * content, turning DbException into SourceException, FileRevisionException or RuntimeException.
 * Revision ordering through isBefore/isAfter drives the ancestry-line and insert-index logic that
 * keeps a review's revision list ordered. Changesets become CrucibleRevisions by building
 * FileRevisionInfo values and passing them to the content manager, and two search queries decide
 * how much of a changeset a review already covers.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.crucible.explorers.RepositoryChangelogExplorer;
import com.atlassian.crucible.explorers.RepositoryFileHistoryExplorer;
import com.atlassian.crucible.explorers.RepositoryRepositoryExplorer;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.ChangesetReviewState;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.NotClause;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.search.query.ReviewClause;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A review source that is backed by a repository
 */
public class RepositorySource extends Source {

    /**
     * Set once from the permission check; it stays false when the repository handle does not
     * exist, because the check is then skipped.
     */
    private final boolean authorized;
    /**
     * Null when no repository with the source name is configured; getLinker and
     * isAvailableGivenLicense handle that case themselves.
     */
    private final RepositoryHandle rh;
    /**
     * Null unless the handle exists, the user is authorized, the repository is running and
     * acquisition succeeded; isAvailable tests for it, and methods that use it without testing
     * require the source to be available first.
     */
    private final RepositoryEngine engine;
    /**
     * Passed on to changelog explorers so that committers can be mapped to users.
     */
    private CommitterUserMappingManager committerUserMappingManager;

    /**
     * Runs its checks in order and stops at the first failure: missing repository, then
     * permission, then running state, then engine acquisition; the failure message goes into the
     * inherited reason, which stays empty on success.
     */
    public RepositorySource(String sourceName, Principal user, ContentManager contentManager,
                            NotificationManager notificationManager, CommentManager commentManager,
                            CommitterUserMappingManager committerUserMappingManager) {
        super(sourceName, contentManager, notificationManager, commentManager);
        this.committerUserMappingManager = committerUserMappingManager;
        // Locals collect the outcome so that each final field is assigned exactly once at the end,
        // whichever branch ran.
        RepositoryEngine engine = null;
        String reason = "";
        boolean authorized = false;

        // A null name fails here with NullPointerException instead of being passed to the
        // repository manager.
        Preconditions.checkNotNull(sourceName, "sourceName must not be null");
        this.rh = AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName);
        if (this.rh == null) {
            reason = "Repository " + sourceName + " does not exist";
        } else {
            UserManager feum = AppConfig.getsConfig().getUserManager();
            authorized = feum.hasPermissionToAccess(user, this.rh);
            if (!authorized) {
                reason = "You are not authorized to access this repository";
            } else if (this.rh.isRunning()) {
                try {
                    engine = this.rh.acquireEngine();
                } catch (RepositoryHandle.StateException e) {
                    Logs.APP_LOG.error("Exception", e);
                    reason = e.getMessage();
                }
            } else {
                reason = "Repository " + sourceName + " is not running.";
            }
        }
        this.engine = engine;
        this.authorized = authorized;
        this.reason = reason;
    }

    @Override
    public boolean isAvailableGivenLicense(LicenseInfo license) {
        // Because && binds tighter than ||, a FishEye license is enough on its own, while a
        // Crucible license counts only when the repository is configured to support Crucible only;
        // a missing handle is never available.
        return rh != null && (license.isFishEye() || license.isCrucible() && rh.getCfg().isSupportsCrucibleOnly());
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public boolean isAvailable() {
        // Requires both an acquired engine and a non-null status from it; methods that check this
        // throw with getReason() when it is false.
        return getRepoEngine() != null && getRepoEngine().getStatus() != null;
    }

    @Nullable
    public RepositoryHandle getRepositoryHandle() {
        return rh;
    }


    @Nullable
    public RepositoryEngine getRepoEngine() {
        return engine;
    }


    @Override
    public int comparePathCongruence(CrucibleRevision dfr1, CrucibleRevision dfr2) {
        // Path comparison decides first; branch only breaks ties between revisions on the same
        // path.
        int path = super.comparePathCongruence(dfr1, dfr2);
        if (path == 0) {
            return compareBranch(dfr1, dfr2);
        } else {
            return path;
        }
    }

    /**
     * Orders revisions by branch name, with a null branch sorting before any named branch; the
     * same FileRevision object, or both lookups returning null, gives 0.
     */
    private int compareBranch(CrucibleRevision dfr1, CrucibleRevision dfr2) {
        try {
            FileRevision fr1 = getFeFileRevision(dfr1);
            FileRevision fr2 = getFeFileRevision(dfr2);

            if (fr1 == fr2) {
                return 0;
            } else if (fr1.getBranch() != null && fr2.getBranch() != null) {
                return fr1.getBranch().compareTo(fr2.getBranch());
            } else {
                // Example: fr1 on no branch and fr2 on a branch gives -1, the reverse gives 1, and
                // neither on a branch gives 0.
                return fr1.getBranch() == null ? (fr2.getBranch() == null ? 0 : -1) : 1;
            }
        } catch (Exception e) {
            // should not happen
            Logs.APP_LOG.error("Unable to retrieve FileRevision", e);
            // Any failure, including an unavailable source, makes the two revisions compare equal
            // instead of propagating.
            return 0;
        }
    }

    @Override
    public Charset getTextEncoding(CrucibleRevision cruRev) throws SourceException {
        // Checks availability first and throws a SourceException carrying the recorded reason when
        // the engine is missing.
        if (isAvailable()) {
            try {
                return getRepoEngine().getRevisionCache().getTextEncoding(cruRev.getRevInfoKey());
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting charset", e);
                throw new SourceException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting charset " + getReason());
            throw new SourceException(getReason());
        }
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {
        try {
            // The ancestor walk and the predicate testing both happen in the revision cache;
            // DbException becomes FileRevisionException.
            return getRepoEngine().getRevisionCache().searchAncestors(revInfoKey, predicate);
        } catch (DbException e) {
            Logs.APP_LOG.error("Unexpected problem while searching predecessors of " + revInfoKey, e);
            throw new FileRevisionException(e);
        }
    }

    /**
     * Looks up by the revision's key, so two CrucibleRevisions with equal keys go through the same
     * cache lookup.
     */
    private FileRevision getFeFileRevision(CrucibleRevision crucibleRevision) throws FileRevisionException {
        return getFeFileRevision(crucibleRevision.getRevInfoKey());
    }

    /**
     * Key-based lookup shared by most revision methods here; it throws FileRevisionException with
     * the recorded reason when the source is unavailable, and passes through whatever the cache
     * returns for an unknown key, which callers test for null.
     */
    public FileRevision getFeFileRevision(RevInfoKey key) throws FileRevisionException {
        if (isAvailable()) {
            try {
                return getRepoEngine().getRevisionCache().getFileRevision(key);
            } catch (DbException e) {
                Logs.APP_LOG.error("Unexpected problem getting fe revision", e);
                throw new FileRevisionException(e);
            }
        } else {
            Logs.APP_LOG.warn("Unexpected problem getting fe revision " + getReason());
            throw new FileRevisionException(getReason());
        }
    }

    @Override
    public String getChangeSetId(CrucibleRevision crucibleRevision) throws SourceException {
        try {
            FileRevision fr = getFeFileRevision(crucibleRevision);
            // A revision the cache does not know maps to a null changeset id rather than an error.
            return fr == null ? null : fr.getChangeSetId();
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Exception", e);
            throw new SourceException("Error getting changeset for revision.", e);
        }
    }

    @Override
    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) throws SourceException, ChangeSetContentTooLargeException {
        try {
            // Returns null for an unknown changeset id; otherwise the file revision count is
            // checked against the configured limit unless noSizeCheck is set. With a limit of 100,
            // a changeset of 101 files throws ChangeSetContentTooLargeException while exactly 100
            // passes.
            ChangeSet cs = getRepoEngine().getRevisionCache().getChangeSet(csid);

            if (cs == null) {
                return null;
            }

            List<? extends FileRevision> fileRevisions = cs.getFileRevisions();
            if (!noSizeCheck && fileRevisions.size() > CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT) {
                throw new ChangeSetContentTooLargeException(CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT);
            }

            // Copied into a List<FileRevision> because the changeset exposes a wildcard-typed list
            // that createCrucibleFileRevisions does not accept.
            List<FileRevision> changesetRevs = new ArrayList<FileRevision>(fileRevisions);
            List<CrucibleRevision> crucRevs = createCrucibleFileRevisions(changesetRevs);
            return new CrucibleChangeSet(csid, cs.getDisplayId(), crucRevs, cs.getComment(), cs.getDateValue(), cs.getAuthor(), this);
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }

    @Override
    public int getChangeSetRevisionCount(String csid) throws SourceException {
        try {
            ChangeSet cs = getRepoEngine().getRevisionCache().getChangeSet(csid);

            // An unknown changeset counts as zero revisions instead of failing.
            if (cs == null) {
                return 0;
            }

            return cs.getRevisionInfosCount();
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }

    @Override
    public boolean existsChangeSet(String csid) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().existsChangeSet(csid);
        } catch (DbException e) {
            throw new SourceException("Error getting changeset for " + csid, e);
        }
    }

    @Override
    public boolean isAfter(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        // Both directions share one helper that differs only in which cache comparison it calls.
        return isBeforeAfter(thisRevIdent, thatRevIdent, false);
    }

    @Override
    public boolean isBefore(RevInfoKey thisRevIdent, RevInfoKey thatRevIdent) throws SourceException {
        return isBeforeAfter(thisRevIdent, thatRevIdent, true);
    }

    /**
     * Resolves both keys to repository revisions and compares their internal revision ids in the
     * cache; a key that resolves to nothing raises NullPointerException naming the key and the
     * repository, and DbException becomes SourceException.
     */
    private boolean isBeforeAfter(RevInfoKey thisRevKey, RevInfoKey thatRevKey, boolean before) throws SourceException {
        try {
            FileRevision thisRev = getRepoEngine().getRevisionCache().getFileRevision(thisRevKey);
            FileRevision thatRev = getRepoEngine().getRevisionCache().getFileRevision(thatRevKey);

            if (thisRev == null) {
                throw new NullPointerException("Couldn't find this revision with key " + thisRevKey + " in repository " + getRepoEngine().getName());
            }
            if (thatRev == null) {
                throw new NullPointerException("Couldn't find that revision with key " + thatRevKey + " in repository " + getRepoEngine().getName());
            }

            return before ? getRepoEngine().getRevisionCache().isBefore(thisRev.getRevID(), thatRev.getRevID()) : getRepoEngine().getRevisionCache().isAfter(thisRev.getRevID(), thatRev.getRevID());
        } catch (DbException e) {
            throw new SourceException("Error comparing revisions " + thisRevKey + " and " + thatRevKey, e);
        }
    }

    /**
     * Decides whether from and to both fit into the ordered existingRevisions, lowest first: each
     * must equal an existing revision, come before the first, fall strictly between two
     * neighbours, or come after the last. to must be non-null, and a null from counts as on the
     * line.
     */
    @Override
    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions,
                                    CrucibleRevision from,
                                    CrucibleRevision to) throws SourceException {
        //quick shortcut
        boolean sharePath = false;
        // If no existing revision shares a path with from or to, the answer is false without any
        // ordering queries; this also returns false for an empty list, so the get(0) below always
        // has an element.
        for (CrucibleRevision rev : existingRevisions) {
            Path revPath = (rev).getFePath();
            Path fromPath = from == null ? null : from.getFePath();
            Path toPath = to == null ? null : to.getFePath();
            if (revPath.equals(fromPath) || revPath.equals(toPath)) {
                sharePath = true;
                break;
            }
        }
        if (!sharePath) {
            return false;
        }

        //An outside revision is on line if it has a shared path associated with it;
        //and it is logically between the highest existing and lowest existing revisions
        boolean fromIsOnLine = from == null || from.getId().equals(to.getId()); //the null from revision is always on line; 
        boolean toIsOnLine = false;
        // fromIsOnLine starts true when from is null or has the same id as to. The first element
        // is treated as the lowest existing revision, so a candidate equal to it or before it is
        // placed at once.
        CrucibleRevision current = existingRevisions.get(0);

        //check the boundary conditions: outside revision > highest existing or < lowest existing
        if (from != null) {
            fromIsOnLine |= (current.getId().equals(from.getId()) || isBefore(from.getRevInfoKey(), current.getRevInfoKey())); // outside revision is less than the lowest existing revision
        }
        toIsOnLine |= (current.getId().equals(to.getId()) || isBefore(to.getRevInfoKey(), current.getRevInfoKey())); // outside revision is less than the lowest existing revision

        // The loop stops as soon as both are placed. With existing [r3, r7], from r5 and to r9:
        // neither is before r3; at i = 0, r5 is after r3 and before r7, so from is placed; at i =
        // 1, the last element, r9 is after r7, so the result is true.
        for (int i = 0; i < existingRevisions.size() && (!toIsOnLine || !fromIsOnLine); i++) {
            current = existingRevisions.get(i);
            //is this the last revision in the list?
            if (existingRevisions.size() <= (i + 1)) { //if so, look to see if potentials are after last item
                if (from != null) {
                    fromIsOnLine |= current.getId().equals(from.getId()) || isAfter(from.getRevInfoKey(), current.getRevInfoKey());
                }
                toIsOnLine |= (current.getId().equals(to.getId()) || isAfter(to.getRevInfoKey(), current.getRevInfoKey()));
            } else {
                // Otherwise the candidate must lie strictly between current and next; each
                // isBefore or isAfter call costs two revision lookups.
                CrucibleRevision next = existingRevisions.get(i + 1);
                if (from != null) {
                    fromIsOnLine |= (current.getId().equals(from.getId()) ||
                            isAfter(from.getRevInfoKey(), current.getRevInfoKey()) && isBefore(from.getRevInfoKey(), next.getRevInfoKey()));
                }
                toIsOnLine |= (current.getId().equals(to.getId()) ||
                        isAfter(to.getRevInfoKey(), current.getRevInfoKey()) && isBefore(to.getRevInfoKey(), next.getRevInfoKey()));
            }
        }
        // A candidate for which isBefore and isAfter both return false against every existing
        // revision, and which equals none of them, keeps its flag false and makes the result
        // false.
        return (fromIsOnLine && toIsOnLine);
    }

    /**
     * Returns where fr belongs in the ordered existingRevisions, or -1 when fr or a revision with
     * the same key is already present; fr and each scanned revision must pass
     * validateRevisionSource.
     */
    @Override
    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr,
                              CrucibleRevision knownMax) throws SourceException {
        validateRevisionSource(fr);
        if (!existingRevisions.contains(fr)) {

            boolean needsAdd = true;
            int i = 0;
            for (CrucibleRevision currentRev : existingRevisions) {
                validateRevisionSource(currentRev);
                // Scanning stops at the first revision that fr precedes, or at knownMax, so fr
                // goes before that one. Example: existing [r2, r4, r6], knownMax null, fr r5: r5
                // precedes neither r2 nor r4 but precedes r6, so the result is 2; an fr after all
                // of them yields the list size.
                if (isBefore(fr.getRevInfoKey(), currentRev.getRevInfoKey()) || currentRev.equals(knownMax)) {
                    break;
                }
                // revision is already here we are not adding
                if (fr.getRevInfoKey().equals(currentRev.getRevInfoKey())) {
                    needsAdd = false;
                    break;
                }
                i++;
            }
            if (needsAdd) {
                return i;
            }
        }
        // already in list
        return -1;
    }

    @Override
    public boolean isFile(Path toPath) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isFile(toPath);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + toPath, e);
        }
    }

    @Override
    public boolean isDir(Path toPath) throws SourceException {
        try {
            return getRepoEngine().getRevisionCache().isDir(toPath);
        } catch (DbException e) {
            throw new SourceException("Error accessing repository for " + toPath, e);
        }
    }


    @Override
    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences) {
        try {
            // Explorer construction can throw DbException, which is rethrown unchecked because
            // this override declares no checked exceptions.
            return new RepositoryRepositoryExplorer(contentManager, this, getRepoEngine(), lpath, wbSpec, userPreferences);
        } catch (DbException e) {
            throw new RuntimeException("Error creating repository explorer", e);
        }
    }

    /**
     * This source reports changeset, search and storage support unconditionally, whether or not
     * the engine is currently available.
     */
    @Override
    public boolean isChangesetCapable() {
        return true;
    }

    @Override
    public boolean isSearchCapable() {
        return true;
    }

    @Override
    public boolean isStorable() {
        return true;
    }

    /**
     * Unlike getFeFileRevision, a missing revision here is an error rather than null.
     */
    private FileRevision getFileRevision(String path, String revision) throws FileRevisionException {
        FileRevision fr = getFeFileRevision(new RevInfoKey(new Path(path), revision));

        if (fr == null) {
            throw new FileRevisionException("Can't find revision for " + path + " " + revision);
        }

        return fr;
    }

    @Override
    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        return getFileRevisionInfo(getFileRevision(path, revision));
    }

    /**
     * Copies the repository revision's metadata into a FileRevisionInfo; the date value goes to
     * new Date, which reads it as milliseconds since the epoch. The changeset id and an
     * engine-built revision link go into the details map rather than constructor arguments.
     */
    public FileRevisionInfo getFileRevisionInfo(FileRevision fr) {
        FileRevisionInfo fri = new FileRevisionInfo(
                fr.getBranch(),
                fr.getDiffRevision(),
                fr.getRevision(),
                fr.getDisplayRevision(),
                fr.getAuthor(),
                fr.getPath().getPath(),
                new Date(fr.getDate()),
                fr.getComment(),
                fr.isDead(),
                fr.isBinary(),
                fr.isDir(),
                fr.isAnnotatable(),
                fr.isAdded(),
                fr.isModify(),
                fr.isMove(),
                fr.isCopy(),
                fr.getLinesAdded(),
                fr.getLinesRemoved(),
                fr.isOversize());
        fri.getDetails().put("changeset", fr.getChangeSetId());
        fri.getDetails().put("revisionLink", getRepoEngine().getLink(fr.getRevInfoKey()));
        return fri;
    }

    /**
     * Builds every info in input order, then hands the whole list to the content manager in one
     * call to create the CrucibleRevision objects for this source.
     */
    private List<CrucibleRevision> createCrucibleFileRevisions(List<FileRevision> ffrs) {
        List<FileRevisionInfo> fris = new ArrayList<FileRevisionInfo>(ffrs.size());
        for (FileRevision fr : ffrs) {
            fris.add(getFileRevisionInfo(fr));
        }
        return contentManager.makeCrucibleRevisions(this, fris);
    }

    /**
     * Immutable view data for one ancestor revision of a file: its ids, display name, author,
     * commit date, whether it is the selected one, and other reviews that include it.
     */
    public static class AncestorAnnotationDO {
        private final Integer crucibleRevisionId;
        private final String revision;
        private final String authorName;
        private final Date commitDate;
        private final boolean currentlySelected;
        private final List<Review> otherReviews;
        private final String revisionDisplayName;

        public AncestorAnnotationDO(Integer crucibleRevisionId, String revision, String revisionDisplayName, String authorName, Date commitDate,
                                    boolean currentlySelected,
                                    List<Review> otherReviews) {
            this.crucibleRevisionId = crucibleRevisionId;
            this.revision = revision;
            this.revisionDisplayName = revisionDisplayName;
            this.authorName = authorName;
            this.commitDate = commitDate;
            this.currentlySelected = currentlySelected;
            this.otherReviews = otherReviews;
        }

        /**
         * Takes every revision field from the CrucibleRevision, so only the selection flag and the
         * review list are supplied separately.
         */
        public AncestorAnnotationDO(CrucibleRevision crucibleRevision, boolean currentlySelected, List<Review> reviews) {
            this.crucibleRevisionId = crucibleRevision.getId();
            this.revision = crucibleRevision.getRevision();
            this.revisionDisplayName = crucibleRevision.getRevisionDisplayName();
            this.authorName = crucibleRevision.getAuthorName();
            this.commitDate = crucibleRevision.getCommitDate();
            this.currentlySelected = currentlySelected;
            this.otherReviews = reviews;
        }

        public Integer getCrucibleRevisionId() {
            return crucibleRevisionId;
        }

        public String getRevision() {
            return revision;
        }

        public String getRevisionDisplayName() {
            return revisionDisplayName;
        }

        public String getAuthorName() {
            return authorName;
        }

        public Date getCommitDate() {
            return commitDate;
        }

        public boolean isCurrentlySelected() {
            return currentlySelected;
        }

        public List<Review> getReviews() {
            return otherReviews;
        }

        /**
         * Joins review perma ids with single spaces and no trailing separator; two reviews A and B
         * give "A B", and an empty list gives an empty string.
         */
        public String getReviewsString() {
            StringBuffer buf = new StringBuffer();
            String sep = "";
            for (Review r : otherReviews) {
                buf.append(sep).append(r.getPermaId());
                sep = " ";
            }
            return buf.toString();
        }
    }

    @Override
    public boolean isAnySuccessorRevisions(CrucibleRevision currentRevision) {
        // True when the latest revision on this revision's line differs from its own; because
        // getLatestRevIdent falls back to the current revision on failure, errors read as having
        // no successors.
        return !getLatestRevIdent(currentRevision).equals(currentRevision.getRevision());
    }

    @Override
    public String getLatestRevIdent(CrucibleRevision currentRevision) {
        // Finds the last successor through the revision's internal id in the cache and returns
        // that revision's identifier; a null engine, an unknown revision, a database error or a
        // failed lookup all fall back to the current revision string.
        RepositoryEngine repEngine = getRepoEngine();
        try {
            if (repEngine != null) {
                RevisionCache<?> revCache = repEngine.getRevisionCache();
                FileRevision current = getFeFileRevision(currentRevision);
                if (current == null) {
                    Logs.APP_LOG.warn("FishEye Revision for " + currentRevision.toString() + " is not available");
                    return (currentRevision.getRevision());
                }

                int last = revCache.findLastSuccessor(current.getRevID());
                Logs.APP_LOG.debug("last revid:" + last + " currentRevIdent:" + currentRevision.getRevision());
                return (revCache.getFileRevision(last).getRevision());
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Database error while getting latest revision. ", e);
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Problem finding own revision.", e);
        }
        return (currentRevision.getRevision());
    }

    /**
     * Same lookup and fallback rules as getLatestRevIdent but returns the full key, so a change to
     * one should be mirrored in the other.
     */
    public RevInfoKey getLatestRevInfoKey(CrucibleRevision currentRevision) {
        RepositoryEngine repEngine = getRepoEngine();
        try {
            if (repEngine != null) {
                RevisionCache<?> revCache = repEngine.getRevisionCache();
                FileRevision current = getFeFileRevision(currentRevision);
                if (current == null) {
                    Logs.APP_LOG.warn("FishEye Revision for " + currentRevision.toString() + " is not available");
                    return (currentRevision.getRevInfoKey());
                }

                int last = revCache.findLastSuccessor(current.getRevID());
                Logs.APP_LOG.debug("last revid:" + last + " currentRevIdent:" + currentRevision.getRevision());
                return (revCache.getFileRevision(last).getRevInfoKey());
            }
        } catch (DbException e) {
            Logs.APP_LOG.error("Database error while getting latest revision. ", e);
        } catch (FileRevisionException e) {
            Logs.APP_LOG.error("Problem finding own revision.", e);
        }
        return (currentRevision.getRevInfoKey());
    }

    /**
     * Resolves the revision first, so one the cache does not know produces PathNotFoundException;
     * blame is then requested by the resolved revision's key.
     */
    @Override
    public Blame getBlame(CrucibleRevision toRevision, int lineCount) throws Exception {
        RevisionCache<?> rc = getRepoEngine().getRevisionCache();
        FileRevision toRev = getFeFileRevision(toRevision);
        if (toRev == null) {
            throw new PathNotFoundException("File is not annotatable", getRepoEngine().getName(), toRevision.getRevInfoKey());
        }
        return rc.getBlame(toRev.getRevInfoKey());
    }

    @Override
    public IndexedLineReader getFileContents(CrucibleRevision crucibleRevision, String kopts, Disposer disposer) throws Exception {
        RevisionCache<?> rc = getRepoEngine().getRevisionCache();
        FileRevision toRev = getFeFileRevision(crucibleRevision);
        if (toRev == null) {
            throw new PathNotFoundException("File not found while getting Contents ", getRepoEngine().getName(), crucibleRevision.getRevInfoKey());
        }
        return rc.getUnicodeTextRevision(toRev, kopts, null);
    }


    @Override
    public void copyFile(CrucibleRevision crucibleRevision, File file) throws Exception {
        RevisionCache<?> rc = getRepoEngine().getRevisionCache();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            rc.getBinaryRevision(crucibleRevision.getRevInfoKey(), out);
        } finally {
            IOHelper.close(out);
        }
    }

    @Override
    public Linker getLinker() {
        // Falls back to the application's default linker when the repository does not exist, since
        // the handle is then null.
        return getRepositoryHandle() == null ? AppConfig.getsConfig().getDefaultLinker() : getRepositoryHandle().getCfg().getLinker();
    }

    @Override
    public List<String> findAuthors(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findAuthors(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting authors", e);
        }
    }

    @Override
    public boolean isAllowsAuthorConstraint() {
        return true;
    }

    @Override
    public List<String> findBranches(Path path) {
        try {
            return getRepoEngine().getRevisionCache().findBranches(path);
        } catch (DbException e) {
            throw new RuntimeException("Error getting branches", e);
        }
    }

    @Override
    public Set<String> getAllBranches() {
        // Skips removed branches and keeps only their names; duplicate names collapse into one
        // entry of the immutable set.
        return ImmutableSet.copyOf(
                Iterables.transform(Iterables.filter(getRepoEngine().getRevisionCache().getBranches(), Branch.NOT_REMOVED), Branch.TO_NAME)
        );
    }

    @Override
    public String getDefaultBranch() {
        return getRepoEngine().getRevisionCache().getDefaultBranch();
    }

    @Override
    public boolean isAllowsBranchConstraint() {
        return true;
    }

    @Override
    public SearchManager getSearchManager() {
        return getRepoEngine().getSearchManager();
    }

    /**
     * Looks up by internal revision id rather than by key; DbException becomes an unchecked
     * exception.
     */
    public FileRevision getFileRevision(int revId) {
        try {
            return getRepoEngine().getRevisionCache().getFileRevision(revId);
        } catch (DbException e) {
            throw new RuntimeException("Error getting revision " + revId, e);
        }
    }

    @Override
    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        RevisionCache<?> cache = getRepoEngine().getRevisionCache();
        try {
            // Wraps the cache-backed changelog explorer so it is tied to the given review and can
            // map committers through the mapping manager.
            return new RepositoryChangelogExplorer(this, new FisheyeChangelogExplorer(path, cache, wbSpec), review, committerUserMappingManager);
        } catch (DbException e) {
            throw new RuntimeException("Error creating change log explorer", e);
        }
    }

    @Override
    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb) {
        try {
            // Only the key's path is used: the explorer receives the file's full history, not a
            // history starting at the given revision.
            FileHistory fh = getRepoEngine().getRevisionCache().getFullFileHistory(revInfoKey.getPath());
            return new RepositoryFileHistoryExplorer(new FisheyeFileHistoryExplorer(fh, wb));
        } catch (DbException e) {
            throw new RuntimeException("Error creating file history explorer", e);
        }
    }

    @Override
    public String getDisplayRevision(String revision) {
        return getRepoEngine().getDisplayRevision(revision);
    }

    /**
     * Form without a time limit; the null timer means the search below never gives up early.
     */
    public Pair<Integer, Map<Path, Integer>> getRootPaths(Patch patch) throws DbException, IOException {
        return getRootPaths(patch, null);
    }

    /**
     * Finds where the patch's paths exist in the repository, shortening them until the cache finds
     * roots, and pairs the number of shortening rounds with the roots found. Only revisions that
     * modify a file in place are considered, so added, moved, copied and deleted files take no
     * part.
     */
    public Pair<Integer, Map<Path, Integer>> getRootPaths(Patch patch, EggTimer eggTimer) throws DbException, IOException {
        Set<Path> patchPaths = new HashSet<Path>();
        for (CrucibleRevision fr : patch.getFileRevisions()) {
            if (!fr.isAdded() && !fr.isMoved() && !fr.isCopied() && !fr.isDeletion()) {
                patchPaths.add(fr.getFePath());
            }
        }

        // With no such revisions there is nothing to match, so the result is zero rounds and an
        // empty map.
        if (patchPaths.isEmpty()) {
            return Pair.newInstance(0, Collections.<Path, Integer>emptyMap());
        }

        RevisionCache<?> cache = getRepoEngine().getRevisionCache();

        Map<Path, Integer> roots = null;
        int stripCount = 0;
        // Each round queries the cache; an empty answer increments stripCount and replaces every
        // path with its tail path before retrying. Example: a single path whose roots are found on
        // the second query gives stripCount 1.
        while (roots == null || roots.size() == 0) {
            roots = cache.findPathRoots(patchPaths, eggTimer);

            // Once the timer has expired, the loop ends with the latest answer, which can be an
            // empty map alongside the current strip count.
            if (eggTimer != null && eggTimer.isTimeExpired()) {
                // give up once the timer has run out and use what was found so far
                break;
            }

            if (roots.size() == 0) {
                stripCount++;
                Set<Path> tmpPatchPaths = new HashSet<Path>();
                for (Path path : patchPaths) {
                    // A root path cannot be shortened further, so the search ends here with the
                    // empty roots and the count so far.
                    if (path.isRoot()) {
                        return Pair.newInstance(stripCount, roots);
                    } else {
                        tmpPatchPaths.add(path.getTailPath());
                    }
                }

                patchPaths = tmpPatchPaths;
            }
        }

        return Pair.newInstance(stripCount, roots);
    }

    /**
     * Classifies how much of a changeset the review with the given permaid covers, by running two
     * searches over that changeset: revisions matching the review clause and revisions not
     * matching it.
     */
    public ChangesetReviewState getChangesetReviewState(String csid, String permaid) throws Exception {
        FishQuery inReviewQuery = new FishQuery();
        FishQuery notInReviewQuery = new FishQuery();

        // Both queries share this one return clause object, which asks for a revision count.
        ReturnClause returnClause = new ReturnClause();
        returnClause.addField(new ReturnClause.CountRevisionsField());

        inReviewQuery.setReturnClause(returnClause);
        notInReviewQuery.setReturnClause(returnClause);

        Clause cs = new CsidExactMatchClause(csid);
        // EnumSet.allOf includes every review meta state, so the review's current state does not
        // affect the match.
        Clause inReviewClause = new ReviewClause(true, false, permaid, EnumSet.allOf(StateManager.MetaState.class));
        AndClause and = new AndClause();
        and.addClause(cs);
        and.addClause(inReviewClause);
        inReviewQuery.setWhereClause(and);

        Clause notInReviewClause = new NotClause(inReviewClause);
        AndClause andNot = new AndClause();
        andNot.addClause(cs);
        andNot.addClause(notInReviewClause);
        notInReviewQuery.setWhereClause(andNot);

        // Uses the engine field directly, so the source must be available before this is called.
        SearchResults inReviewResults = engine.getSearchManager().runQuery(inReviewQuery, true);
        SearchResults notInReviewResults = engine.getSearchManager().runQuery(notInReviewQuery, true);

        int inReview = inReviewResults.size();
        int notInReview = notInReviewResults.size();

        // Results on both sides give PARTIAL and in-review results alone give FULL; with no
        // in-review result the state is NONE, even when the changeset has other revisions.
        if (inReview > 0 && notInReview == 0) {
            return ChangesetReviewState.FULL;
        } else if (inReview > 0 && notInReview > 0) {
            return ChangesetReviewState.PARTIAL;
        } else {
            return ChangesetReviewState.NONE;
        }
    }
}
