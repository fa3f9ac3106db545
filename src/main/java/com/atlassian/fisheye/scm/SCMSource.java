/*
 * Adapts an SCM plugin repository to the review source interface, serving file contents, revision
 * details, changesets, file history and ancestry by delegating to that repository. The stored
 * principal is passed on each repository call. Features beyond plain contents depend on whether
 * the repository also implements the changelog-browser or directory-browser interfaces. Most
 * operations first check availability: the repository must be present and must report itself
 * available for the principal. Missing support shows up as null, false, empty lists or an
 * exception, depending on the method. Revisions coming back from the repository are turned into
 * minimal review revisions through the base class's content manager.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.crucible.scm.ChangeSet;
import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.DirectoryBrowser;
import com.atlassian.crucible.scm.FileHistory;
import com.atlassian.crucible.scm.HasChangelogBrowser;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMRepository;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SCMSource extends Source {

    /**
     * Identity handed to every repository call below, including the availability checks, browsing,
     * streaming and revision lookups.
     */
    private final Principal principal;
    private SCMRepository repository;
    /**
     * Used only when building changelog explorers.
     */
    private CommitterUserMappingManager committerUserMappingManager;

    public SCMSource(SCMRepository repository, Principal principal, ContentManager contentManager, NotificationManager notificationManager, CommentManager commentManager, CommitterUserMappingManager committerUserMappingManager) {
        super(repository.getName(), contentManager, notificationManager, commentManager);
        this.repository = repository;
        this.principal = principal;
        this.committerUserMappingManager = committerUserMappingManager;
    }

    public boolean isAvailableGivenLicense(LicenseInfo license) {
        return license.isCrucible();
    }

    public Principal getPrincipal() {
        return principal;
    }

    /**
     * Example: with no repository loaded for a source named "svn1", this reads "Repository plugin
     * for repository svn1 not loaded."; otherwise the repository supplies its own state
     * description.
     */
    public String getReason() {
        return getRepository() == null ? "Repository plugin for repository " + getName() + " not loaded." : getRepository().getStateDescription();
    }

    /**
     * The changeset id is not looked up in the repository; it is read from the revision's
     * "changeset" detail.
     */
    @Override
    public String getChangeSetId(CrucibleRevision cr) {
        return cr.getDetail("changeset");
    }

    /**
     * A source without a loaded repository is never available; a loaded one defers to the
     * repository's answer for the stored principal.
     */
    @Override
    public boolean isAvailable() {
        return getRepository() != null && getRepository().isAvailable(principal);
    }

    public boolean isAuthorized() {
        return true;
    }

    /**
     * This and the methods down to getSearchManager give fixed answers: no successors, no latest
     * revision, no authors, branches or default branch, no author or branch constraints, and no
     * search manager.
     */
    public boolean isAnySuccessorRevisions(CrucibleRevision fr) {
        return false;
    }

    public String getLatestRevIdent(CrucibleRevision fr) {
        return null;
    }

    public List<String> findAuthors(final Path path) {
        return Collections.EMPTY_LIST;
    }

    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    public List<String> findBranches(final Path path) {
        return Collections.EMPTY_LIST;
    }

    public String getDefaultBranch() {
        return null;
    }

    public boolean isAllowsBranchConstraint() {
        return false;
    }

    public SearchManager getSearchManager() {
        return null;
    }

    /**
     * Returns null both when the repository is unavailable and when it lacks a changelog browser,
     * so callers must handle null rather than an exception.
     */
    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        if (isAvailable()) {
            if (isChangesetCapable()) {
                // The cast is guarded by the instanceof test inside isChangesetCapable.
                ChangelogBrowser changelogProvider = ((HasChangelogBrowser) getRepository()).getChangelogBrowser();
                return new SCMChangelogExplorer(this, path, wbSpec, review, changelogProvider, contentManager, committerUserMappingManager);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Capability tests include availability, so an unavailable repository reports no capability
     * even if it implements the interface.
     */
    public boolean isChangesetCapable() {
        return isAvailable() && getRepository() instanceof HasChangelogBrowser;
    }

    /**
     * Unlike getChangelogExplorer, this throws rather than returning null when the repository is
     * unavailable or cannot browse directories.
     */
    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb) {
        if (isAvailable()) {
            if (isDirectoryBrowseCapable()) {
                DirectoryBrowser b = ((HasDirectoryBrowser) getRepository()).getDirectoryBrowser();
                // The history for the key's path and revision is turned by makeFileHistoryExplorer
                // into a flat list of revision keys.
                com.atlassian.crucible.scm.FileHistory fh = b.getFileHistory(principal, revInfoKey.getPath().getPath(), revInfoKey.getRev());
                return makeFileHistoryExplorer(fh);
            } else {
                throw new RuntimeException("getFileHistoryExplorer called on non directory capable repository:" + toString());
            }
        } else {
            throw new RuntimeException("getFileHistoryExplorer called on unavailable repository.");
        }
    }

    public boolean isDirectoryBrowseCapable() {
        return isAvailable() && getRepository() instanceof HasDirectoryBrowser;
    }

    public boolean isSearchCapable() {
        return false;
    }

    /**
     * Availability is not checked here, only changelog support. Exactly one result whose csid
     * equals the request is converted. A null result, or one result with another csid, gives "not
     * found". Zero or several results give "Expected 1 changeset but got N", e.g. N = 0 when
     * nothing matched.
     */
    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) throws SourceException {
        SCMRepository repository = getRepository();
        if (repository instanceof HasChangelogBrowser) {
            ChangelogBrowser browser = ((HasChangelogBrowser) repository).getChangelogBrowser();
            final ChangelogBrowser.ChangeSets changes = browser.listChanges(principal, "", csid, true, csid, true, 1);
            if (changes != null) {
                if (changes.getChangeSets().size() == 1) {
                    if (changes.getChangeSets() != null && !changes.getChangeSets().isEmpty() && changes.getChangeSets().get(0).getCsid().equals(csid)) {
                        return toCrucibleChangeSet(changes.getChangeSets().get(0));
                    }
                } else {
                    throw new SourceException("Expected 1 changeset but got " + changes.getChangeSets().size());
                }

            }
            throw new SourceException("Changeset '" + csid + "' not found in repository " + getName());
        } else
            throw new SourceException("The SCM plugin repository " + getName() + " doesn't support change set retrieval.");
    }

    /**
     * The changeset's csid fills both id arguments. Each revision becomes a minimal revision
     * carrying whatever details the changeset holds for it, possibly none.
     */
    private CrucibleChangeSet toCrucibleChangeSet(ChangeSet scmChangeSet) {
        List<CrucibleRevision> revs = new ArrayList<CrucibleRevision>();
        for (RevisionKey rk : scmChangeSet.getRevisions()) {
            revs.add(makeMinimalRevision(rk, scmChangeSet.getMaybeDetails(rk)));
        }
        return new CrucibleChangeSet(scmChangeSet.getCsid(), scmChangeSet.getCsid(), revs, scmChangeSet.getComment(), scmChangeSet.getDate(), scmChangeSet.getAuthor(), this);
    }

    /**
     * Plugin repositories give no ordering here; both this and isBefore always answer false.
     */
    public boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        return false;
    }

    public boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        return false;
    }

    /**
     * Checks whether the given revisions are on one ancestry line. For SCM plugin repositories this holds
     * only if every existing revision has a commit date and the same path as both {@code from} and {@code to}.
     *
     * @throws SourceException If something went wrong while looking for successor/predecessor relationships
     */
    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException {
        // `to` must be non-null, since its commit date is read unconditionally; a null `from`
        // skips only its own date check.
        if (from != null && from.getCommitDate() == null || to.getCommitDate() == null) {
            // if a revision has null commit date, we can't tell whether it's on the same ancestry line
            return false;
        }
        // Example: if every existing revision is at /a with a date, and from and to are also at
        // /a, the result is true. One revision at /b, a missing date, or a null `from` with any
        // existing revision gives false. An empty list gives true.
        for (CrucibleRevision currentRev : existingRevisions) {
            if (from != null && currentRev.getPath().equals(from.getPath()) && to != null && currentRev.getPath().equals(to.getPath()) && currentRev.getCommitDate() != null) {
                // all revisions on the same ancestry line
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * {@inheritDoc}
     */
    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException {
        // Returns the index at which fr belongs, or -1 if fr is already in the list as an equal
        // object, or its RevInfoKey equals that of a revision scanned before the stop point.
        validateRevisionSource(fr);
        if (!existingRevisions.contains(fr)) {//not an exact match
            int i = 0;
            boolean needsAdd = true;
            for (CrucibleRevision currentRev : existingRevisions) {
                validateRevisionSource(currentRev);
                // The scan stops at the first revision dated after fr, or at knownMax. Undated
                // revisions never stop it by date. Example: existing A (day 1) and B (day 3) with
                // fr dated day 2: A passes so i = 1, then B is later, so the result is 1.
                if (fr.getCommitDate() != null && currentRev.getCommitDate() != null && fr.getCommitDate().before(currentRev.getCommitDate()) || currentRev.equals(knownMax)) {
                    break;
                } else if (fr.getRevInfoKey().equals(currentRev.getRevInfoKey())) {
                    needsAdd = false;
                    break;
                }
                i++;
            }
            // If no revision stops the scan, i equals the list size, so fr is appended; an empty
            // list yields 0.
            if (needsAdd) //don't need to check if we're at end, regardless, we want an insert at the last index
                return i;
            else
                return -1;
        } else
            return -1;
    }


    public boolean isFile(Path path) {
        return false; // never
    }

    public boolean isDir(Path path) {
        return false;  // never
    }

    /**
     * Returns null instead of throwing when unavailable or not a directory browser; the cast
     * relies on the instanceof test in the same condition.
     */
    public RepositoryExplorer getRepositoryExplorer(Path virtPath, WaybackSpec wbspec, CookiePreferences cookiePrefs) {
        if (isAvailable() && getRepository() instanceof HasDirectoryBrowser)
            return new SCMRepositoryExplorer(this, virtPath, cookiePrefs, (HasDirectoryBrowser) getRepository());
        else
            return null;
    }

    public Blame getBlame(CrucibleRevision fr, int options) throws Exception {
        return null;
    }

    /**
     * The revision is copied into a temp file obtained from the disposer and read through a line
     * reader registered with that same disposer, so cleanup of both is left to it.
     */
    public IndexedLineReader getFileContents(CrucibleRevision fileRevision, String kopts, Disposer disposer) throws Exception {
        File tmpFile = disposer.newDisposedTmpFile();
        copyFile(fileRevision, tmpFile);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(tmpFile);
        disposer.add(reader);
        return reader;
    }

    /**
     * Throws FileRevisionException when unavailable. An IOException from opening or streaming is
     * wrapped the same way, while other exceptions from the repository propagate unchanged.
     */
    public void copyFile(CrucibleRevision revision, File file) throws Exception {
        if (isAvailable()) {
            OutputStream os = null;
            try {
                // Commons IO's openOutputStream creates missing parent directories and overwrites
                // an existing file.
                os = FileUtils.openOutputStream(file);
                getRepository().streamContents(principal, new RevisionKey(revision.getPath(), revision.getRevision()), os);
            } catch (IOException ioe) {
                throw new FileRevisionException(ioe);
            } finally {
                // Runs on every path; closeQuietly accepts the null stream left when opening
                // failed.
                IOUtils.closeQuietly(os);
            }
        } else {
            throw new FileRevisionException("copyFile called on unavailable repository.");
        }
    }

    public Linker getLinker() {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    public boolean isStorable() {
        return true;
    }

    /**
     * Missing revision data is only logged as a warning; an empty details map lets the result
     * still be built and marked.
     */
    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        if (isAvailable()) {
            RevisionKey key = new RevisionKey(path, revision);
            Logs.APP_LOG.debug("getting revision data for " + path + " " + revision);
            RevisionData revisionData1 = getRepository().getRevisionData(principal, key);
            if (revisionData1 == null) {
                Logs.APP_LOG.warn("No revision data found for " + path + " " + revision);
            }
            FileRevisionInfo fri = new FileRevisionInfo(path, revision, revision, revisionData1 == null ? new HashMap() : revisionData1.getDetails());
            // "annotatable" is "false" when there is no revision data or its filetype is "dir",
            // and "true" otherwise.
            fri.getDetails().put("annotatable", isAnnotatable(revisionData1) ? "true" : "false");
            return fri;
        } else {
            throw new FileRevisionException("getFileRevisionInfo called on unavailable repository.");
        }
    }

    private boolean isAnnotatable(RevisionData revisionData) {
        if (revisionData == null) {
            return false;
        }
        return !"dir".equals(revisionData.getDetails().get("filetype"));
    }

    /**
     * Walks back through getDiffRevisionKey from the given revision, which is never itself tested,
     * and stops at the first ancestor the predicate accepts. If none is accepted, the oldest
     * ancestor reached is returned. Null comes back only when the first lookup finds nothing.
     */
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {

        if (isAvailable()) {
            final SCMRepository repository1 = getRepository();
            final RevisionKey mostRecentDiff = repository1.getDiffRevisionKey(principal, new RevisionKey(revInfoKey.getPath().getPath(), revInfoKey.getRev()));
            RevisionKey lastDiff = mostRecentDiff;
            RevInfoKey ancestor = null;
            if (lastDiff != null) {
                ancestor = new RevInfoKey(new Path(lastDiff.getPath()), lastDiff.getRevision());
            }
            // Example: from r7 the lookups give r5, r3, then null. A predicate true for r3 returns
            // r3; one that is never true also returns r3, the last key reached.
            while (lastDiff != null) {
                if (predicate.apply(ancestor)) {
                    break;
                }
                lastDiff = repository1.getDiffRevisionKey(principal, lastDiff);
                if (lastDiff != null) {
                    ancestor = new RevInfoKey(new Path(lastDiff.getPath()), lastDiff.getRevision());
                }
            }
            return ancestor;
        } else {
            throw new FileRevisionException("searchAncestors called on unavailable repository.");
        }
    }

    /**
     * Every revision is decoded as UTF-8; the revision argument is not consulted.
     */
    public Charset getTextEncoding(CrucibleRevision fr) throws SourceException {
        return Charset.forName("UTF8");
    }

    /**
     * Example: a loaded repository described as "Main" shows "Main" when available. When
     * unavailable, it shows "Main", a space and its state description. With no repository, only
     * the not-loaded reason is shown.
     */
    public String getDisplayName() {
        return getRepository() == null ?
                getReason() :
                getRepository().getDescription() + (getRepository().isAvailable(principal) ? "" : " " + getReason());
    }

    public String toString() {
        return "SCMSource:" + getDisplayName();
    }

    private SCMRepository getRepository() {
        return repository;
    }

    /**
     * deleted is true only when the details hold "deleted" set to exactly "true"; with no details
     * the revision gets deleted false and a null detail map.
     */
    public CrucibleRevision makeMinimalRevision(RevisionKey rk, RevisionData maybeDetails) {
        Map<String, String> detailMap = null;
        boolean deleted = false;
        if (maybeDetails != null) {
            detailMap = maybeDetails.getDetails();
            deleted = "true".equals(detailMap.get("deleted"));
        }
        return contentManager.makeMinimalCrucibleRevision(getName(), rk.getPath(), rk.getRevision(), deleted, detailMap);
    }

    /**
     * The history becomes one list of RevInfoKeys in the browser's order, stored under the
     * empty-string key, the only entry in the map the explorer receives.
     */
    public SCMFileHistoryExplorer makeFileHistoryExplorer(com.atlassian.crucible.scm.FileHistory fh) {
        Map<String, List<RevInfoKey>> map = new HashMap<String, List<RevInfoKey>>();
        List<RevInfoKey> revisions = new ArrayList<RevInfoKey>();
        for (RevisionKey rk : fh.getRevisions()) {
            if (fh.anyMaybeDetails())
                makeMinimalRevision(rk, fh.getMaybeDetails(rk)); // result unused; called for its side effects
            RevInfoKey rik = new RevInfoKey(rk);
            revisions.add(rik);
        }
        map.put("", revisions);
        return new SCMFileHistoryExplorer(map);
    }
}
