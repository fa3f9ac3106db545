package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.diff.DiffHelper;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.view.DiffExplorer;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A source is a container for where revisions originated from.  This class and its subclasses
 * allow for more flexible handling of where code revisions come from.  Where previously we might have
 * only dealt with CVS and SVN repositories, this class and its subclasses allow us to abstract
 * that away and additionally handle locally uploaded code as well as code from a changeset.
 *
 * Subclasses:  RepositorySource, ChangeSetSource, UploadSource.
 */
public abstract class Source implements DisplayRevisionMapper
{
    /**
     * Separator for the source-name prefixes below; each prefix is the space name followed by it,
     * e.g. "PATCH:".
     */
    public static final String SEPARATOR = ":";
    public static final String PATCH_SPACE = "PATCH" + SEPARATOR;
    public static final String UPLOAD_SPACE = "UPLOAD" + SEPARATOR;

    /**
     * Empty until a subclass sets it; getException() builds its message from this value.
     */
    protected String reason = "";

    private String sourceName = "";

    protected ContentManager contentManager; // to get explorers and linkers and such
    private final NotificationManager notificationManager; // for managing the sending of e-mails
    private final CommentManager commentManager;

    protected Source(String sourceName, ContentManager contentManager, NotificationManager notificationManager, CommentManager commentManager) {
        // Surrounding whitespace is trimmed so that name comparisons see " repo " and "repo" as
        // equal; a null name stays null.
        this.sourceName=(sourceName != null) ? sourceName.trim() : null;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.commentManager = commentManager;
    }

    /**
     * Default mapping is the identity; subclasses override when stored and displayed revisions
     * differ.
     */
    public String getDisplayRevision(String revision) {
        return revision;
    }

    /**
     * Whether this source is available given the current set of FE licenses and whether the source is ChangeSet capable.
     *
     * @param licenseInfo the FE license info
     * @return whether or not this source is available given the current licensing.
     * An additional check should be done on whether it is ChangeSet capable if the user wants to create a changeset.
     */
    public abstract boolean isAvailableGivenLicense(LicenseInfo licenseInfo);

    /**
     * Orders sources by name, ignoring case, so "Repo" and "repo" compare as 0.
     */
    public static final SourceNameComparator COMPARATOR = new SourceNameComparator();

    static class SourceNameComparator implements Comparator<Source> {
        public int compare(Source o1, Source o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Non-static so it can call the overridable compareFileRevisions of this source.
     * Comparator.compare cannot throw checked exceptions, so a SourceException is rethrown
     * unchecked and aborts the whole sort.
     */
    class BranchPathComparator implements Comparator<CrucibleRevision> {
        public int compare(CrucibleRevision dfr1, CrucibleRevision dfr2) {
            try {
                return compareFileRevisions(dfr1,dfr2);
            }
            catch (SourceException se) {
                throw new RuntimeException("Unable to compare revisions.", se); 
            }
        }
    }

    /**
     * Groups revisions by path, keeping each group ordered oldest first. Example: {a@2, b@1, a@1}
     * gives [(a, [a@1, a@2]), (b, [b@1])]. An empty input returns the immutable empty list.
     */
    public List<Pair<Path,List<CrucibleRevision>>> groupFileRevisions(Collection<CrucibleRevision> revisions) {
        if ( revisions.isEmpty() )
            return Collections.emptyList();

        // Sorts a copy, so the caller's collection is left untouched.
        ArrayList<CrucibleRevision> sortedRevisions = new ArrayList<CrucibleRevision>( revisions );
        // Sorting by path first is what makes all revisions of one path adjacent, so the loop
        // below only needs to compare neighbours.
        Collections.sort( sortedRevisions, new BranchPathComparator() );

        List<Pair<Path,List<CrucibleRevision>>> list = new ArrayList<Pair<Path,List<CrucibleRevision>>>();
        // Seeds the first group from element 0, which is why the loop starts at index 1.
        list.add( Pair.newInstance( sortedRevisions.get(0).getFePath(), new ArrayList<CrucibleRevision>() ) );
        list.get(0).getSecond().add( sortedRevisions.get(0) );

        for ( int i = 1; i < sortedRevisions.size(); i++ ) {
            // A path change between neighbours opens a new group; later revisions always go into
            // the last group.
            if ( comparePathCongruence( sortedRevisions.get(i - 1), sortedRevisions.get(i) ) != 0 ) {
                Path p = sortedRevisions.get(i).getFePath();    
                list.add( Pair.newInstance( p, new ArrayList<CrucibleRevision>() ) );
            }
            list.get(list.size()-1).getSecond().add(sortedRevisions.get(i));
        }
        return list;
    }

    /**
     * Orders by path first, then by revision order within the same path. If neither revision is
     * before the other, the result stays 0.
     */
    public int compareFileRevisions(CrucibleRevision dfr1, CrucibleRevision dfr2) throws SourceException {

        int result = comparePathCongruence(dfr1, dfr2);

        if ( result == 0 ) {
            if ( isBefore(dfr1.getRevInfoKey(), dfr2.getRevInfoKey()) ) {
                return -1;
            } else if ( isBefore(dfr2.getRevInfoKey(), dfr1.getRevInfoKey())) {
                return 1;
            }
        }

        return result;
    }

    public int comparePathCongruence( CrucibleRevision dfr1, CrucibleRevision dfr2 ) {
        return dfr1.getFePath().compareTo( dfr2.getFePath() );
    }

    public String getName()
    {
        return sourceName;
    }

    /**
     * Support for changesets.  If this revision has a changeSet, then return the id for that changeSet.
     * Otherwise, return null
     *
     * @param crucibleRevision the revision to see if it has a changeSet
     * @return the changeSet id if it exists or null
     * @throws SourceException if there is a problem
     */
    public abstract String getChangeSetId(CrucibleRevision crucibleRevision)
            throws SourceException;

    public String getReason()
    {
        return reason;
    }

    public SourceException getException()
    {
        return new SourceException(reason);
    }

    /**
     * Sources can potentially not be available for use.  For example, a repositoryhandle may be null.
     * In that case, the source is no longer available.  This check should occur before performing other
     * operations on the source.
     */
    public abstract boolean isAvailable();

    /**
     * Sources can potentially not be available for use. This is an optimised call that avoids the
     * overhead of the caller having to first determine the caller is authorised to call isAvailable().
     * <p/>
     * This method should only be invoked from places where immediately before the call, the caller
     * has checked that the user has repository read permission using guard.isRepReadForUser().
     * <i>Note</i> - we cannot return true if the user is a not authorized otherwise this will allow
     * other methods to get access to repository metadata for the repository that the user
     * is not permitted to have access to in the UI form
     *
     * @return true if the source is available (for a user authorized to see it)
     */
    public abstract boolean isAuthorized();

    /**
     * Default has no annotated history and returns null; subclasses that support it override.
     */
    public List<RepositorySource.AncestorAnnotationDO> getFullAnnotatedHistory(FileRevisionExtraInfo frx) throws SourceException {
        return null;
    }

    public abstract boolean isAnySuccessorRevisions(CrucibleRevision fr);

    public abstract String getLatestRevIdent(CrucibleRevision fr);

    public DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx,
                                              CrucibleRevision fromFr,
                                              CrucibleRevision toFr,
                                              String keywordOpts,
                                              DiffOpts diffOpts,
                                              int context
    )
            throws Exception {
        // Returns null rather than failing when DiffHelper yields no explorer.
        DiffExplorer explorer = DiffHelper.getDiffExp(contentManager, this, frx, fromFr, toFr, keywordOpts, diffOpts, context);
        return (explorer == null) ? null : explorer.getPrinter();
    }

    public HunkList getHunkList(ContentManager contentManager, FileRevisionExtraInfo frx,
                                              CrucibleRevision fromFr,
                                              CrucibleRevision toFr,
                                              String keywordOpts,
                                              DiffOpts diffOpts,
                                              int context
    )
            throws Exception {
        return DiffHelper.getHunkList(contentManager, this, frx, fromFr, toFr, keywordOpts, diffOpts, context);
    }
    
    public abstract Blame getBlame(CrucibleRevision cruToRev, int lineCount) throws Exception;

    public abstract IndexedLineReader getFileContents(CrucibleRevision toRev, String kopts, Disposer disposer) throws Exception;

    public abstract void copyFile(CrucibleRevision revision, File file) throws Exception;

    public abstract Linker getLinker();

    /**
     * Find names of people who have checked in items in the given Path
     *
     * @param path the path to search
     * @return a list of author names
     */
    public abstract List<String> findAuthors(Path path);

    /**
     * This designates if the repository allows searching by author.
     * @return true if you can search by author
     */
    public abstract boolean isAllowsAuthorConstraint();

    /**
     * Find names of branches in the given Path
     *
     * @param path the path to search
     * @return a list of branch names
     */
    public abstract List<String> findBranches(Path path);

    /**
     * Grab all branches in the repository
     * @return Set<String> of branches
     */
    public Set<String> getAllBranches()
    {
        // Collects branch names from the root into a set, which drops duplicates.
        return new HashSet<String>(findBranches(Path.ROOT));
    }

    public abstract String getDefaultBranch();

    /**
     * This designates if the repository has any branches or not.
     * @return true if you can search by branch
     */
    public abstract boolean isAllowsBranchConstraint();

    public abstract SearchManager getSearchManager();

    public abstract ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review filterReview);

    public abstract FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb);

    public abstract CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) throws SourceException, ChangeSetContentTooLargeException;

    public CrucibleChangeSet getChangeSet(String csid) throws SourceException, ChangeSetContentTooLargeException
    {
        // The one-argument form always passes noSizeCheck = false, so the size check applies.
        return getChangeSet(csid, false);
    }

    public int getChangeSetRevisionCount(String csid) throws SourceException, ChangeSetContentTooLargeException
    {
        CrucibleChangeSet changeSet = getChangeSet(csid);
        // A missing changeset counts as 0 revisions rather than an error.
        return (null == changeSet) ? 0 : changeSet.getRevisions().size();
    }

    /**
     *  By default the exists changeset method will return true if {@link #getChangeSet(String)} returns a changeset
     *  and does not throw a changesetcontent exception
     *
     * @param csid the changeset id
     * @return true if the changeset exists or false otherwise.  Returns false here if {@link #getChangeSet} throws a ChangeSetContentTooLargeException
     * @throws com.evbevex.crucible.revision.source.SourceException if there is a general source exception
     */
    public boolean existsChangeSet(String csid) throws SourceException
    {
        try
        {
            return getChangeSet(csid) != null;
        }
        catch (ChangeSetContentTooLargeException e)
        {
            // A changeset too large to load is reported as not existing; a SourceException still
            // propagates.
            return false;
        }
    }

    /**
     * in addition to deciding whether one rev ident is after another, several parameters for determining actual
     * revisions are provided.  This allows us to determine actual version ordering in repositories like CVS and Perforce
     *
     * @param thisRevisionIdent - the ident to see if it is after
     * @param thatRevisionIdent - the ident that this one should be checked to be after
     * @return true if thisRevisionIdent is after thatRevisionIdent
     * @throws SourceException if there is a problem here
     */
    public abstract boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent)
            throws SourceException;

    /**
     * in addition to deciding whether one rev ident is before another, several parameters for determining actual
     * revisions are provided.  This allows us to determine actual version ordering in repositories like CVS and Perforce
     *
     * @param thisRevisionIdent - the ident to see if it is before
     * @param thatRevisionIdent - the ident that this one should be checked to be before
     * @return true if thisRevisionIdent is before thatRevisionIdent
     * @throws SourceException if there is a problem here
     */
    public abstract boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) throws SourceException;

    /**
     * this is used to determine that there is on ancestry line between one (alleged) ancestor and a new revision
     * @param existingRevisions - the list of revisions
     * @param from - (perhaps) the ancestor
     * @param to - the thing we want to add to the revisions list
     *
     * @return true if the two revisions are on a common ancestry line
     * @throws SourceException if there is a problem here
     */
    public abstract boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException;

    /**
     * Determine where a new revision should be inserted in the list. Some repositories may not handle this
     * correctly (or at all) none type constraints may apply - access control etc
     *
     *
     * @param existingRevisions
     * @param fr
     * @param knownMax
     * @return an index >= 0 indicating where fr should be inserted, or -1 if fr is already in the list,
     * or if the item already appears in the list or is of the wrong type (vendor tags, for example)
     */
    public abstract int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException;

    /**
     * Validate to make sure that the revision source name matches up with the source name here
     *
     * @param rev the revision to check
     * @throws SourceException if the revision source does not match
     */
    protected void validateRevisionSource( CrucibleRevision rev ) throws SourceException {
        // Exact, case-sensitive match, unlike COMPARATOR. "Repo" and "repo" are rejected here.
        if (!getName().equals(rev.getSourceName())) {
            throw new SourceException("Invalid source. " + getName() + " does not equal " + rev.getSourceName());
        }
    }
    public abstract boolean isFile(Path path) throws SourceException;

    public abstract boolean isDir(Path path) throws SourceException;

    public abstract RepositoryExplorer getRepositoryExplorer(Path lpath,
            WaybackSpec wb,
            CookiePreferences userPrefs);

    public abstract boolean isChangesetCapable();

    /**
     * Default is true; a subclass that cannot be browsed overrides this.
     */
    public boolean isDirectoryBrowseCapable()
    {
        //currently all sources are directory browse capable so default is true
        //subclasses can override if a particular source is not browse capable
        return true;
    }

    public abstract boolean isSearchCapable();

    public abstract boolean isStorable();

    public abstract FileRevisionInfo getFileRevisionInfo( String path, String revision ) throws FileRevisionException;

    /**
     * Walks the ancestry tree until predicate is true or there are no more ancestors
     * @param revInfoKey the current revision
     * @param predicate the condition to meet - the predicate is tested from current to tree root.
     * @return the first ancestor that passes the predicate or null if there is none
     * @throws FileRevisionException
     */
    public abstract RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException;

    /**
     * SourceException is rethrown unchecked so callers need not declare it.
     */
    public ReviewCreationHelper createReviewCreationHelper(Review review)
    {
        try
        {
            return new ReviewCreationHelper( this, review, contentManager, notificationManager, SpringContext.getComponentByClass(SPIUtils.class),
                    commentManager, SpringContext.getComponentByClass(EventPublisher.class)
                    );
        }
        catch(SourceException e)
        {
            throw new RuntimeException("error creating ReviewCreationHelper",e);
        }
    }

    public abstract Charset getTextEncoding( CrucibleRevision fr ) throws SourceException;

    public abstract String getDisplayName();

    public boolean isSupportsBranchFilter()
    {
        // Only a RepositorySource reads the flag from its repository configuration; every other
        // source reports false.
        if (this instanceof RepositorySource)
            return ((RepositorySource)this).getRepositoryHandle().getCfg().isSupportsBranchFilter();
        else
            return false;
    }
}
