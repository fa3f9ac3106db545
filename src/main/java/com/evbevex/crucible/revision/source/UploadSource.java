package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * The UploadSource is a source for holding locally uploaded files.
 */
public class UploadSource extends Source
{
    public UploadSource(String sourceName, ContentManager contentManager, NotificationManager notificationManager, CommentManager commentManager)
    {
        super(sourceName, contentManager, notificationManager, commentManager);
    }

    public String getChangeSetId(CrucibleRevision crucibleRevision)
    {
        return null;
    }

    public boolean isAvailableGivenLicense(LicenseInfo licenseInfo)
    {
        // Uploads are offered only under a Crucible license.
        return licenseInfo.isCrucible();
    }

    public boolean isAvailable()
    {
        return true;
    }

    public boolean isAuthorized()
    {
        return true;
    }

    public boolean isAnySuccessorRevisions(CrucibleRevision fr)
    {
        return FileRevisionManager.getRevisions(fr, false).size() > 0;
    }

    public String getLatestRevIdent(CrucibleRevision fr)
    {
        List<CrucibleRevision> revisions = FileRevisionManager.getRevisions(fr, false);
        // The first element of the lookup is taken as the latest revision. A null or empty result
        // gives null.
        if(revisions != null && revisions.size() > 0)
            return revisions.get(0).getRevision();
        else
            return null;
    }

    /**
     * Always null: uploaded revisions have no repository history to blame against.
     */
    public Blame getBlame(CrucibleRevision cruToRev, int lineCount) throws Exception
    {
        // no blame for various reason - ie the file is a Crucible Rev stored in the FILE_REV table.
        // also, the revision may not be an actual revision at all, but rather a user defined label
        return null;
    }

    public IndexedLineReader getFileContents(CrucibleRevision toRev, String kopts, Disposer disposer) throws Exception
    {
        // Content comes from the stored upload item; kopts is not used for uploads.
        return toRev.getUploadItem().getContents(disposer);
    }

    public void copyFile(CrucibleRevision revision, File file) throws Exception
    {
        // Copies the stored upload file itself to the target file.
        IOHelper.copy(revision.getUploadItem().getItemFile(), file);
    }

    public Linker getLinker()
    {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    public List<String> findAuthors(Path path)
    {
        // Authors are looked up by the plain path string among stored revisions.
        return FileRevisionManager.getUserNamesForStoredRevisionPath(path.getPath());
    }

    public List<String> findBranches(Path path)
    {
        // Uploads have no branches, so getAllBranches() yields an empty set.
        return Collections.EMPTY_LIST;
    }

    public String getDefaultBranch()
    {
        return null;
    }

    public SearchManager getSearchManager()
    {
        // should never get here, as the browser UI will not create a file revisions of this source
        return null;
    }

    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck)
    {
        // Always null, so getChangeSetRevisionCount gives 0 and existsChangeSet gives false for
        // this source.
        return null; //no change set for non repository
    }

    /**
     * Even sources that are not real repositories must contain files (otherwise there is no point in having them).
     *
     * @param path the path in the repo
     * @return true
     */
    public boolean isFile(Path path)
    {
        // these sources will always be files, as they will represent committed, uploaded artifacts. 
        return true;
    }

    /**
     * There are no directories in upload sources.
     *
     * @param path the path in the repo
     * @return false
     */
    public boolean isDir(Path path)
    {
        // these sources will always be files, as they will represent committed, uploaded artifacts.
        return false;
    }

    public RepositoryExplorer getRepositoryExplorer(Path lpath,
                                                    WaybackSpec wb,
                                                    CookiePreferences userPrefs)
    {
        // No repository to explore for uploads; callers get null.
        return null; // no repositories
    }

    /**
     * ChangeSets can be made from uploaded files.
     *
     * @return true
     */
    public boolean isChangesetCapable()
    {
        // now ChangeSets can be made locally
        return true;
    }

    /**
     * There is no searching on uploaded files.
     *
     * @return false
     */
    public boolean isSearchCapable()
    {
        // no searching.  If there were any files, they'd be in a diff/patch chunk, or something like that
        return false;
    }

    public boolean isStorable()
    {
        return true;
    }

    public boolean isAllowsAuthorConstraint()
    {
        return false;
    }

    public boolean isAllowsBranchConstraint()
    {
        return false;
    }

    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review filterReview)
    {
        return null;
    }

    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb)
    {
        return null;
    }

    /**
     * Is revisionIdent1 after revisionIdent2? This method just looks at the commit dates.  No other repository
     * information is needed.  That stands to reason, as uploaded revisions are not necessarily anything like
     * repository revisions
     *
     * @param thisRevisionIdent1 - the first revision
     * @param thatRevisionIdent2 - the second revision
     * @return true if revisionIdent1 is after revisionIdent2
     */
    public boolean isAfter(RevInfoKey thisRevisionIdent1, RevInfoKey thatRevisionIdent2)
    {
        // Ordering uses only stored commit dates, looked up by this source's name.
        CrucibleRevision thisRev = FileRevisionManager.findRevision(getName(), thisRevisionIdent1);
        CrucibleRevision thatRev = FileRevisionManager.findRevision(getName(), thatRevisionIdent2);

        // False if either revision is not found. Equal dates are neither after nor before, so
        // compareFileRevisions returns 0 for two such revisions on the same path.
        return (thisRev != null && thatRev != null) && thisRev.getCommitDate().getTime() > thatRev.getCommitDate().getTime();
    }

    /**
     * Is revisionIdent1 before revisionIdent2?  This method just looks at the commit dates.  No other repository
     * information is needed.  That stands to reason, as uploaded revisions are not necessarily anything like
     * repository revisions.
     *
     * @param thisRevisionIdent1 - the first revision
     * @param thatRevisionIdent2 - the second revision
     * @return true if thisRevisionIdent1 is before thatRevisionIdent2
     */
    public boolean isBefore(RevInfoKey thisRevisionIdent1, RevInfoKey thatRevisionIdent2)
    {
        CrucibleRevision thisRev = FileRevisionManager.findRevision(getName(), thisRevisionIdent1);
        CrucibleRevision thatRev = FileRevisionManager.findRevision(getName(), thatRevisionIdent2);

        return (thisRev != null && thatRev != null) && thisRev.getCommitDate().getTime() < thatRev.getCommitDate().getTime();

    }

    /**
     * For upload sources this simple checks to see if the two revisions are the same path
     * @param existingRevisions - the list of revisions
     * @param from - (perhaps) the ancestor
     * @param to - the thing we want to add to the revisions list
     *
     * @return true if the two revisions have the same path
     * @throws SourceException if there is a problem here
     */
    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to)
            throws SourceException
    {
        // simply check for the same path - this is a weaker constraint than in Repo Source implementations.
        for ( CrucibleRevision currentRev : existingRevisions ) {
            // Fails as soon as any existing revision differs in path from from or to, or from is
            // null while the list is non-empty. An empty list returns true, even with a null from.
            if ( from == null || !currentRev.getPath().equals(from.getPath()) || !currentRev.getPath().equals(to.getPath()) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine where a new revision should be inserted in the list.
     *
     * NB: an implicit trust is here that we are not iterating through the list, then trying to modify it
     *
     * @param existingRevisions the list to work with
     * @param fr                the possible new revisions
     * @param knownMax
     * @return an index >= 0 indicating where fr should be inserted, or -1 if fr is already in the list
     * @throws com.evbevex.crucible.revision.source.SourceException if anything is screwed  
     */
    public int getInsertIndex( List<CrucibleRevision> existingRevisions,
                               CrucibleRevision fr,
                               CrucibleRevision knownMax ) throws SourceException
    {
        // The candidate is checked before anything else, so a revision from another source throws
        // instead of getting an index.
        validateRevisionSource(fr);

        // Membership uses equals; an equal revision already present gives -1 without scanning.
        if (!existingRevisions.contains(fr))
        {
            boolean needsAdd = true;
            int i = 0;
            for ( CrucibleRevision currentRev : existingRevisions ) {

                // Every existing entry must also belong to this source, or the scan throws.
                validateRevisionSource(currentRev);

                // Assumes the list is in ascending commit date. Entries dated at or before fr are
                // passed over, and the scan stops at the first later one. Example: dates [1, 3, 5]
                // and fr dated 3 gives index 2. A null date on fr passes every entry, so fr goes
                // last unless knownMax or a duplicate stops the scan first.
                if ( fr.getCommitDate() == null || !fr.getCommitDate().before( currentRev.getCommitDate() ) ) {

                    // Stopping here returns knownMax's own index, so fr is inserted before
                    // knownMax, never after it.
                    if ( currentRev.equals(knownMax) ) {

                        break;

                    } else if ( fr.getRevInfoKey().equals( currentRev.getRevInfoKey() ) ) {

                        // Same RevInfoKey as an existing entry means the same revision under
                        // another object, so nothing is added.
                        needsAdd = false;
                        break;
                    }

                } else {

                    break;
                }
                // i counts entries passed, which is the insertion index.
                i++;
            }

            if ( needsAdd )
            {
                return i;
            }
            else
            {
                // this revision is the same as a pre-existing revision - no point in adding it
                return -1;
            }
        }
        else
        {
            // fr is already in list
            return -1;
        }
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), path, revision);
        // A missing revision is an error here, not a null result.
        if (cruRev==null) throw new FileRevisionException("Revision not found");
        return contentManager.loopBackFRI(cruRev);
    }

    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {
        // The predicate is first applied to the nearest ancestor, not to revInfoKey itself. The
        // walk ends with null once no ancestor is found.
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), revInfoKey);
        while (cruRev!=null) {
            // Try finding a real ancestor
            CrucibleRevision diffRev = getAncestor(cruRev);
            // Try finding a predecessor - go backwards by date
            if (diffRev==null) diffRev = getAncestorByDate(cruRev);       
            // A null ancestor is never passed to the predicate.
            if (diffRev!=null && predicate.apply(diffRev.getRevInfoKey())) return diffRev.getRevInfoKey();
            cruRev = diffRev;
        }
        return null;

    }

    private CrucibleRevision getAncestorByDate(CrucibleRevision cruRev) {
        List<CrucibleRevision> revs = FileRevisionManager.getRevisions(cruRev, true);
        // Takes the first element of the date-ordered lookup as the predecessor; an empty list
        // gives null.
        return revs.size() > 0 ? revs.get(0) : null;
    }

    public CrucibleRevision getAncestor(CrucibleRevision cruRev) {
        RevInfoKey diffRevKey = contentManager.getDiffRevKeyFromCache(cruRev);
        // Null when the cache holds no diff key for this revision.
        return diffRevKey==null ? null :contentManager.getCrucibleRevision(this, diffRevKey);
    }

    public Charset getTextEncoding( CrucibleRevision fr ) throws SourceException {
        // Uses the charset recorded with a stored upload. Otherwise null is returned and the
        // caller chooses. Charset.forName throws unchecked on an illegal or unsupported name.
        if (fr.isStored() && fr.getUploadItem().getCharset() != null) {
            return Charset.forName(fr.getUploadItem().getCharset());
        } else {
            return null;
        }
    }

    @Override
    public String getDisplayName() {
        return "Local uploads";
    }

}
