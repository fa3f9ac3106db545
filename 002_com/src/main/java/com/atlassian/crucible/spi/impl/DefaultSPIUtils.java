package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.impl.RepositoryDataFactory;
import com.atlassian.fisheye.spi.services.IllegalRepositoryStateException;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns model and repository objects into SPI data objects and URLs; user lookups and permission
 * checks are handed on to spiUserUtils.
 */
@AvailableToPlugins
@Component
public class DefaultSPIUtils implements SPIUtils
{
    private final RootConfig rootConfig;
    private final SourceFactory sourceFactory;
    private final SPIUserUtils spiUserUtils;
    private final RepositoryDataFactory repositoryDataFactory;

    @Autowired
    public DefaultSPIUtils(RootConfig rootConfig, SourceFactory sourceFactory, SPIUserUtils spiUserUtils)
    {
        this.rootConfig = rootConfig;
        this.sourceFactory = sourceFactory;
        this.spiUserUtils = spiUserUtils;
        // The factory is built here rather than injected, so each instance of this class has its
        // own.
        this.repositoryDataFactory = new RepositoryDataFactory();
    }

    /**
     * Returns the RepositoryDataFE information for the current <code>RepositoryHandle</code>
     *
     * @param repositoryHandle the repository handle to convert into a <code>RepositoryDataFE</code>
     * @return the RepositoryDataFE information for the current <code>RepositoryHandle</code>
     */
    @Override
    public RepositoryDataFE createRepositoryDataFEFrom(RepositoryHandle repositoryHandle)
    {
        return repositoryDataFactory.fromHandle(repositoryHandle);
    }

    /**
     * Gets a RepositoryHandle for a specific repository by name.
     *
     * @param repositoryName the name of the repository to find
     * @return a RepositoryHandle for a specific repository by name.
     */
    @Override
    public RepositoryHandle getRepositoryHandle(final String repositoryName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
    }

    /**
     * Builds a <code>ProjectData</code> based on the information from the
     * <code>Project</code> passed into it.
     *
     * @param p the <code>Project</code> to convert into a <code>ProjectData</code>.
     * @return the <code>ProjectData</code>
     */
    @Override
    public ProjectData createProjectData(final Project p)
    {
        // The short form always fetches allowed reviewers, which can mean loading every allowed
        // user of the project.
        return createProjectData(p, true);
    }


    @Override
    public ProjectData createProjectData(final Project p, boolean isGetAllUsers)
    {
        // The project must have a permission scheme, since its id is read without a null check.
        // With no default moderator, that field is null. Allowed reviewers are null when
        // isGetAllUsers is false, not an empty list.
        final ProjectData.ProjectDataBuilder builder = ProjectData.ProjectDataBuilder.builder().
                setId(p.getId()).
                setName(p.getName()).
                setProjectKey(p.getProjKey()).
                setDefaultRepositoryName(p.getDefaultRepositoryName()).
                setPermissionSchemeId(p.getPermissionScheme().getId()).
                setAllowReviewersToJoin(p.isAllowReviewersToJoin()).
                setDefaultDuration(p.getDefaultDuration()).
                setDefaultReviewerUsers(spiUserUtils.getNamesFromUsers(p.getDefaultReviewers())).
                setDefaultModerator(p.getDefaultModerator() == null ? null : p.getDefaultModerator().getUsername()).
                setModeratorEnabled(p.isModeratorEnabled()).
                setAllowedReviewers(isGetAllUsers ? spiUserUtils.getUserNamesOfAllowedReviewers(p) : null).
                setDefaultObjectives(p.getDefaultObjectives());

        return builder.build();
    }

    /**
     * Builds a <code>ChangesetDataFE</code> based on the information from the
     * <code>ChangeSet</code>.
     *
     * @param changeset the <code>ChangeSet</code> to convert into a <code>ChangesetDataFE</code>.
     * @return the <code>ChangesetDataFE</code>.
     */
    @Override
    public ChangesetDataFE createChangesetDataFEFrom(ChangeSet changeset)
    {
        final Set<String> branches = changeset.getBranches();

        final Iterable<FileRevisionKeyData> revisionIterator;
        try
        {
            // The iterable is lazy, so revisions are only read when it is iterated. The
            // DbException is wrapped unchecked, with the changeset id in the message.
            revisionIterator = createFileRevisionKeyDataIterator(changeset);
        }
        catch (DbException e)
        {
            throw new RuntimeException("Error accessing changeset " + changeset.getId(), e);
        }

        final String csid = changeset.getId();
        final String displayId = changeset.getDisplayId();
        final Date date = changeset.getDateValue();
        final String author = changeset.getAuthor();
        final String comment = changeset.getComment();

        // copy parents and children into new sets
        final Set<String> parents = new HashSet<String>(changeset.getParents());
        final Set<String> children = new HashSet<String>(changeset.getChildren());
        // Tags are passed as the changeset's own set, not a copy like parents and children.
        final Set<String> tags = changeset.getTags();
        // An empty tag set and a null tag set both reach the data object as null.
        final boolean showTags = tags != null && tags.size() > 0;

        return new ChangesetDataFE(csid, displayId,
                date, author, comment,
                branches,
                showTags ? tags : null,
                parents,
                children,
                revisionIterator,
                changeset.getRevisionInfosCount(),
                null);
    }

    /**
     * Transforms the {@link FileRevision}s of a changeset into {@link FileRevisionKeyData}s.
     *
     * @param changeset the ChangeSet to work against.
     * @return an Iterable over the file revision keys of the given changeset.
     * @throws DbException on database errors
     */
    @Override
    public Iterable<FileRevisionKeyData> createFileRevisionKeyDataIterator(final ChangeSet changeset) throws DbException
    {
        // Lazy view over the changeset. Each iterator() call starts a new pass over
        // getRevisionsIterable(), so the result can be iterated more than once, reading the
        // changeset each time.
        return new Iterable<FileRevisionKeyData>() {
            @Override
            public Iterator<FileRevisionKeyData> iterator() {
                return new Iterator<FileRevisionKeyData>() {
                    Iterator<? extends FileRevision> iterator = changeset.getRevisionsIterable().iterator();

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public FileRevisionKeyData next() {
                        FileRevision nextRev = iterator.next();
                        RevInfoKey revInfoKey = nextRev.getRevInfoKey();

                        // Only the path string and revision are kept. Other revision details are
                        // dropped.
                        return new FileRevisionKeyData(revInfoKey.getPath().getPath(), revInfoKey.getRev());
                    }

                    @Override
                    public void remove() {
                        // The view is read-only, and removal is rejected.
                        throw new UnsupportedOperationException(); 
                    }
                };
            }
        };
    }

    /**
     * Prefers the ancestor on the same branch, else the first listed ancestor, else null. Example:
     * ancestors [r3, r7] with no branch ancestor gives "r3".
     */
    private String pickBestAncestor(FileRevision rinfo)
    {
        if (!rinfo.getAncestors().isEmpty())
        {
            RevInfoKey ancestorKey = rinfo.getAncestorOnBranch();
            if (ancestorKey == null)
                ancestorKey = (RevInfoKey) rinfo.getAncestors().get(0);
            return ancestorKey.getRev();
        }

        return null;
    }

    /**
     * Keeps the order of the ancestor list. No ancestors gives an empty list, never null.
     */
    private List<String> getAncestorRevisions(List<RevInfoKey> ancestors)
    {
        List<String> ancestorRevs = new ArrayList<String>();
        for (RevInfoKey key : ancestors)
        {
            ancestorRevs.add(key.getRev());
        }
        return ancestorRevs;
    }

    /**
     * Builds an <code>FileRevisionData</code> based on the given <code>FileRevision</code>.
     *
     * @param fileRevision   the <code>FileRevision</code> to convert into a <code>FileRevisionData</code>.
     * @param repositoryName the name of the repository.
     * @return the <code>FileRevisionData</code>.
     */
    @Override
    public FileRevisionData createFileRevisionData(FileRevision fileRevision, String repositoryName)
    {
        final String path = fileRevision.getPath().getPath();
        final String rev = fileRevision.getRevision();
        final String author = fileRevision.getAuthor();
        // Date(long) takes milliseconds since the epoch, so getDate() is read as that.
        final Date date = new Date(fileRevision.getDate());
        final FileRevisionData.FileRevisionState fileRevisionState;
        // Dead is tested before added, so a revision flagged as both is reported as REMOVED.
        if (fileRevision.isDead())
        {
            fileRevisionState = FileRevisionData.FileRevisionState.REMOVED;
        }
        else if (fileRevision.isAdded())
        {
            fileRevisionState = FileRevisionData.FileRevisionState.ADDED;
        }
        else
        {
            fileRevisionState = FileRevisionData.FileRevisionState.CHANGED;
        }
        int totalLines = fileRevision.getLineCount();
        int linesAdded = fileRevision.getLinesAdded();
        int linesRemoved = fileRevision.getLinesRemoved();
        String csid = fileRevision.getChangeSetId();
        String ancestor = pickBestAncestor(fileRevision);
        List<String> ancestors = getAncestorRevisions(fileRevision.getAncestors());
        String comment = fileRevision.getComment();
        // Removed revisions get an empty link rather than null.
        String contentLink = "";
        if (!fileRevision.isDead())
        {
            // The link has no context path and no encoding. Revision "5", repository "main" and a
            // path of src/A.java give "/browse/~raw,r=5/main/src/A.java".
            contentLink = "/browse/~raw,r=" + fileRevision.getRevision() + "/" + repositoryName + "/" +
                    fileRevision.getPath();
        }

        return new FileRevisionData(path, rev, author, date, fileRevisionState,
                totalLines, linesAdded, linesRemoved, csid, ancestor,
                ancestors, comment, contentLink);
    }

    @Override
    public RevisionCache getRevisionCache(String repositoryName)
    {
        final RepositoryHandle repository= getRepositoryHandle(repositoryName);
        RevisionCache cache;
        // The thread's Disposer scope covers only engine acquisition. Popping in finally keeps the
        // push/pop pairs balanced even when acquisition throws.
        Disposer.pushThreadInstance();
        try
        {
            cache = repository.acquireEngine().getRevisionCache();
        }
        catch (RepositoryHandle.StateException e)
        {
            // The checked state error becomes unchecked and carries the repository's state
            // description.
            throw new IllegalRepositoryStateException("repository is in wrong state: " + repository.getStateDescription(), e);
        }
        finally
        {
            Disposer.popThreadInstance();
        }
        return cache;
    }

    @Override
    public FileRevision getFileRevision(String repositoryName, String path, String rev)
    {
        // A missing revision raises NotFoundException, so callers never get null.
        final RevInfoKey revisionKey = new RevInfoKey(new Path(path), rev);
        final RevisionCache revisionCache = getRevisionCache(repositoryName);
        final FileRevision fileRevision = revisionCache.getFileRevision(revisionKey);
        if (fileRevision == null)
        {
            throw new NotFoundException("file/revision not found: " + revisionKey);
        }
        return fileRevision;
    }

    /**
     * Applies fields from to the information from the <code>Review</code> to the <code>ReviewData.Builder</code>.
     *
     * @param reviewBuilder the builder for a new ReviewData.
     * @param review        the Review object to copy data from.
     * @return a modified <code>ReviewData.Builder</code>.
     */
    @Override
    public ReviewData.Builder applyToReviewBuilder(final ReviewData.Builder reviewBuilder, final Review review)
    {
        // note that this doesn't include a project
        return reviewBuilder
                .setPermaId(review.getPermaId())
                .setProjectKey(review.getProject().getProjKey())
                .setName(review.getName())
                .setDescription(review.getDescription())
                .setAuthor(createUserData(review.getAuthor()))
                .setModerator(createUserData(review.getModerator()))
                .setCreator(createUserData(review.getCreator()))
                .setSummary(review.getSummary())
                .setState(modelStateToDataState(review.getState()))
                .setType(review.getType().getApiReviewType())
                .setAllowReviewersToJoin(review.isAllowReviewerToJoin())
                .setParentReview(review.getParentReview() == null ? null : new PermId<Review>(review.getParentReview().getPermaId()))
                .setCreateDate(review.getCreateDate())
                .setCloseDate(review.getClosedDate())
                .setDueDate(review.getDueDate())
                .setReminderDate(review.getReminderDate())
                .setMetricsVersion(review.getMetricsVersion())
                .setJiraIssueKey(review.getJiraIssueKey());
    }


    /**
     * Returns the appropriate <code>ReviewData.State</code> for the given <code>state</code>
     *
     * @param state the <code>State</code> to get <code>ReviewData.State</code> for
     * @return the appropriate <code>ReviewData.State</code> for <code>state</code>
     */
    @Override
    public ReviewData.State modelStateToDataState(final State state)
    {
        // A state type with no data mapping fails loudly instead of yielding null.
        ReviewData.State dataState = state.getStateType().getReviewDataState();
        if (dataState == null)
        {
            throw new RuntimeException("Unknown state " + state.getVerbage());
        }
        return dataState;
    }

    /**
     * Returns the appropriate <code>FileType</code> for the given <code>type</code>
     *
     * @param type the <code>type</code> to get <code>FileType</code> for
     * @return the appropriate <code>FileType</code> for <code>type</code>
     */
    @Override
    public FisheyeReviewItemData.FileType asFileType(String type)
    {
        // A null type name gives Unknown.
        if (type != null)
        {
            try
            {
                // valueOf needs the exact constant name. "file" or any other non-matching text
                // throws and ends up as Unknown.
                final ContentManager.FileType fileType1 = ContentManager.FileType.valueOf(type);
                switch (fileType1)
                {
                    case FILE:
                        return FisheyeReviewItemData.FileType.File;
                    case DIRECTORY:
                        return FisheyeReviewItemData.FileType.Directory;
                    // Any other content type is also reported as Unknown.
                    default:
                        return FisheyeReviewItemData.FileType.Unknown;
                }
            }
            catch (IllegalArgumentException e)
            {
                // unknown type names fall through to Unknown
            }
        }
        return FisheyeReviewItemData.FileType.Unknown;
    }

    @Override
    public FisheyeReviewItemData.FileType convertFileType(String type)
    {
        return asFileType(type);
    }

    /**
     * Returns the appropriate <code>CommitType</code> for the given <code>fileRevision</code>
     *
     * @param fileRevision the <code>fileRevision</code> to get <code>CommitType</code> for
     * @return the appropriate <code>CommitType</code> for <code>fileRevision</code>
     */
    @Override
    public FisheyeReviewItemData.CommitType asCommitType(final CrucibleRevision fileRevision)
    {
        // The first set flag wins, in the order added, deleted, modified, moved, copied. A
        // revision both added and copied is reported as Added. Null flags count as false.
        if (isTrue(fileRevision.isAdded()))
        {
            return FisheyeReviewItemData.CommitType.Added;
        }
        if (isTrue(fileRevision.isDeletion()))
        {
            return FisheyeReviewItemData.CommitType.Deleted;
        }
        if (isTrue(fileRevision.isModified()))
        {
            return FisheyeReviewItemData.CommitType.Modified;
        }
        if (isTrue(fileRevision.isMoved()))
        {
            return FisheyeReviewItemData.CommitType.Moved;
        }
        if (isTrue(fileRevision.isCopied()))
        {
            return FisheyeReviewItemData.CommitType.Copied;
        }
        return FisheyeReviewItemData.CommitType.Unknown;
    }

    @Override
    public FisheyeReviewItemData.CommitType getSPICommitType(CrucibleRevision fileRevision)
    {
        return asCommitType(fileRevision);
    }

    /**
     * Unboxes a possibly null flag without throwing. Null is false.
     */
    private boolean isTrue(Boolean value)
    {
        return value != null && value;
    }

    /**
     * Builds a patch content URL from the given <code>Patch</code>.
     *
     * @param patch the <code>Patch</code> to get a content URL for
     * @return a patch content URL from the given <code>Patch</code>
     */
    @Override
    public String createPatchContentUrlFromPatch(final Patch patch)
    {
        String contextPath = rootConfig.getContextPath();
        // The context path must not be null. A leading slash is dropped, so "/fecru" with review
        // CR-1, patch 42 and file fix.diff gives "fecru/cru/CR-1/downloadpatch/42/fix.diff". A
        // context of "" or "/" gives "/cru/CR-1/...".
        if (contextPath.startsWith("/"))
        {
            contextPath = contextPath.substring(1);
        }
        return String.format("%s/cru/%s/downloadpatch/%s/%s", contextPath,
                patch.getReview().getPermaId(), Integer.toString(patch.getId()),
                FishEyeURLEncoder.uriEncode(patch.getUploadItem().getOriginalName()));
    }

    /**
     * Builds a revision content URL from the given <code>FRXRevision</code>.
     *
     * @param revision the <code>FRXRevision</code> to get a content URL for
     * @return a revision content URL from the given <code>FRXRevision</code>
     */
    @Override
    public String createRevisionContentUrlFromFRX(final FRXRevision revision)
    {
        String contextPath = rootConfig.getContextPath();
        // Same context handling as the patch URL: "/fecru" becomes "fecru".
        if (contextPath.startsWith("/"))
        {
            contextPath = contextPath.substring(1);
        }
        return createRevisionContentUrl(contextPath, revision.getFrx().getReview().getPermaId(), revision.getRevision().getId(),
                revision.getRevision().getPath());
    }

    /**
     * Builds a revision content URL with the following format
     * {@code '<ctx>/cru/<permaId>/rawcontent/<revisionId>/<path>'}.
     *
     * @param ctx        the context path
     * @param permaId    the perma ID of the review
     * @param revisionId the ID of the revision
     * @param path       the path to the file
     * @return a URL for accessing raw content
     */
    @Override
    public String createRevisionContentUrl(String ctx, String permaId, int revisionId, String path)
    {
        // ctx is inserted exactly as given, and only the path is encoded here. ctx "fecru",
        // permaId "CR-7" and revisionId 12 give "fecru/cru/CR-7/rawcontent/12/" followed by the
        // path.
        return String.format("%s/cru/%s/rawcontent/%s/%s",ctx, permaId, revisionId, FishEyeURLEncoder.pathEncode(path));
    }

    /**
     * Returns a correctly populated <code>ReviewItemRevisionData</code>.
     *
     * @param frxRevision the <code>FRXRevision</code> to base the <code>ReviewItemRevisionData</code> on
     * @param isPatchSource true, if the given <code>frxRevision</code> is a patch
     * @return a correctly populated <code>ReviewItemRevisionData</code>
     */
    @Override
    public ReviewItemRevisionData buildRevisionData(final FRXRevision frxRevision, final boolean isPatchSource)
    {
        return createRevisionData(frxRevision, isPatchSource);
    }

    /**
     * Returns a correctly populated <code>ReviewItemRevisionData</code>.
     * This method will check if the given frxRevision is a patch or not, before populating the data.
     *
     * @param frxRevision the <code>FRXRevision</code> to base the <code>ReviewItemRevisionData</code> on
     * @return a correctly populated <code>ReviewItemRevisionData</code>
     */
    @Override
    public ReviewItemRevisionData buildRevisionData(final FRXRevision frxRevision)
    {
        return createRevisionData(frxRevision);
    }

    /**
     * Returns a correctly populated <code>ReviewItemRevisionData</code>.
     *
     * @param frxRevision the <code>FRXRevision</code> to base the <code>ReviewItemRevisionData</code> on
     * @param isPatchSource true, if the given <code>frxRevision</code> is a patch
     * @return a correctly populated <code>ReviewItemRevisionData</code>
     */
    @Override
    public ReviewItemRevisionData createRevisionData(final FRXRevision frxRevision, final boolean isPatchSource)
    {
        final CrucibleRevision crucibleRevision = frxRevision.getRevision();
        // Patch sources link to the download of the patch found for this revision. Everything else
        // links to the review's raw content URL.
        final String url = isPatchSource ? createPatchContentUrlFromPatch(PatchManager.findPatch(crucibleRevision)) :
                createRevisionContentUrlFromFRX(frxRevision);
        final ReviewItemRevisionData revisionData = new ReviewItemRevisionData(
                frxRevision.getDateAdded(),
                crucibleRevision.getRevision(),
                crucibleRevision.getPath(),
                asFileType(crucibleRevision.getFileType()),
                asCommitType(crucibleRevision),
                url,
                crucibleRevision.getSourceName());

        // Changed lines are not a constructor argument, so they are set afterwards.
        revisionData.setChangedLines(frxRevision.getLinesChanged());
        return revisionData;
    }

    /**
     * Returns a correctly populated <code>ReviewItemRevisionData</code>.
     * This method will check if the given frxRevision is a patch or not, before populating the data.
     *
     * @param frxRevision the <code>FRXRevision</code> to base the <code>ReviewItemRevisionData</code> on
     * @return a correctly populated <code>ReviewItemRevisionData</code>
     */
    @Override
    public ReviewItemRevisionData createRevisionData(final FRXRevision frxRevision)
    {
        // Whether the revision is a patch is decided only by its source name.
        return createRevisionData(frxRevision, sourceFactory.isPatchSource(frxRevision.getRevision().getSourceName()));
    }

    /**
     * Returns a <code>User</code> built using the information from the given <code>Principal</code>
     *
     * @param principal the <code>Principal</code> to get a <code>User</code> from.
     * @return <code>User</code> built using the information form the given <code>Principal</code>
     */
    @Override
    public com.atlassian.fecru.user.User getUserFromPrincipal(Principal principal)
    {
        return spiUserUtils.getUserFromPrincipal(principal);
    }

    @Override
    public User getUserFromPrincipal(Principal principal, CrucibleUserManager userManager)
    {
        return getUserFromPrincipal(principal);
    }

    @Override
    public User getUserByName(String name)
    {
        return spiUserUtils.getUserByName(name);
    }

    @Override
    public User getUserByName(String name, CrucibleUserManager userManager)
    {
        return getUserByName(name);
    }

    /**
     * Converts a Collection of <code>User</code>s into a Set of <code>UserData</code>s.
     *
     * @param users the collection of <code>User</code>s to convert
     * @return a Set of <code>UserData</code>s
     */
    @Override
    public Set<UserData> crucibleUsersToUserDataSet(Collection<User> users)
    {
        return spiUserUtils.crucibleUsersToUserDataSet(users);
    }


    /**
     * Converts a Collection of <code>UserData</code>s into a Set of <code>User</code>s.
     *
     * @param userData the collection of <code>UserData</code>s to convert
     * @return a Set of <code>User</code>s
     */
    @Override
    public Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData)
    {
        return spiUserUtils.userDataCollectionToCrucibleUserSet(userData);
    }

    /**
     * Converts a <code>User</code> into a <code>UserData</code>.
     *
     * @param user the <code>User</code> to convert
     * @return a <code>UserData</code>
     */
    @Override
    public UserData createUserData(User user)
    {
        return spiUserUtils.createUserData(user);
    }

    @Override
    public ReviewerData createReviewerData(User user, boolean completed)
    {
        return spiUserUtils.createReviewerData(user, completed);
    }

    /**
     * Converts a <code>ReviewParticipant</code> into a <code>ReviewerData</code>.
     *
     * @param reviewer the <code>ReviewParticipant</code> to convert
     * @return a <code>ReviewerData</code>
     */
    @Override
    public ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException
    {
        return spiUserUtils.createReviewerData(reviewer);
    }

    /**
     * Finds a <code>User</code> based on the given <code>UserData</code>.
     *
     * @param userData the <code>UserData</code> containing the username of a <code>User</code> to find.
     * @return the user
     */
    @Override
    public User getUser(UserData userData)
    {
        return spiUserUtils.getUser(userData);
    }

    /**
     * Checks whether the current user has permission to access the given repository.
     *
     * @param repositoryHandle the repository to check
     * @return true, if the current user may access the repository
     */
    @Override
    public boolean hasPermissionToAccess(final RepositoryHandle repositoryHandle)
    {
        return spiUserUtils.hasPermissionToAccess(repositoryHandle);
    }

    /**
     * Checks if the given repository is accessible by the current user.
     *
     * @param repositoryName name of a repository.
     */
    @Override
    public void requireUserHasPermissionToAccess(String repositoryName) {
        spiUserUtils.requireUserHasPermissionToAccess(repositoryName);
    }
}
