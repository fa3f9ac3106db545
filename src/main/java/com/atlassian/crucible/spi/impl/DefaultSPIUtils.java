/*
 * Turns internal review, project, changeset and file-revision model objects into SPI data objects,
 * and looks up repositories, revision caches and users for callers. All user and permission calls
 * are passed on to the injected SPIUserUtils. Repository lookups go through the global AppConfig
 * repository manager. Changeset conversion hands out lazy iterables that read the changeset's
 * revisions again on each iteration. Several methods are overloads or aliases that forward to one
 * implementation and fill in a default, such as including all users or choosing a patch source
 * from the revision's source name.
 */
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
import com.atlassian.guava.collect.Lists;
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
import com.evbevex.fisheye.perforce.P4ChangeSet;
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AvailableToPlugins
public class DefaultSPIUtils implements SPIUtils
{
    /**
     * Supplies the context path used as the prefix of both patch and revision content URLs.
     */
    private final RootConfig rootConfig;
    /**
     * Decides from a revision's source name whether its content URL is a patch download or a
     * raw-content link.
     */
    private final SourceFactory sourceFactory;
    /**
     * Receives every user and permission call made through this class.
     */
    private final SPIUserUtils spiUserUtils;
    /**
     * Built in the constructor rather than injected, so each instance has its own factory.
     */
    private final RepositoryDataFactory repositoryDataFactory;

    @Autowired
    public DefaultSPIUtils(RootConfig rootConfig, SourceFactory sourceFactory, SPIUserUtils spiUserUtils)
    {
        this.rootConfig = rootConfig;
        this.sourceFactory = sourceFactory;
        this.spiUserUtils = spiUserUtils;
        this.repositoryDataFactory = new RepositoryDataFactory();
    }

    @Override
    public RepositoryDataFE createRepositoryDataFEFrom(RepositoryHandle repositoryHandle)
    {
        return repositoryDataFactory.fromHandle(repositoryHandle);
    }

    @Override
    public RepositoryHandle getRepositoryHandle(String repositoryName)
    {
        // Resolved through the global AppConfig singleton rather than an injected manager;
        // getRevisionCache and getFileRevision depend on this lookup.
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
    }

    @Override
    public ProjectData createProjectData(Project p)
    {
        // Defaults isGetAllUsers to true, so the allowed reviewer user names are filled in.
        return createProjectData(p, true);
    }

    @Override
    public ProjectData createProjectData(final Project p, boolean isGetAllUsers)
    {
        // The permission scheme must be set, because it is read for both id and name; a missing
        // default moderator maps to null; when isGetAllUsers is false the allowed reviewer users
        // are null rather than an empty list; allowed reviewer groups are copied into a new list.
        return ProjectData.ProjectDataBuilder.builder()
                .setId(p.getId())
                .setName(p.getName())
                .setProjectKey(p.getProjKey())
                .setDefaultRepositoryName(p.getDefaultRepositoryName())
                .setPermissionSchemeId(p.getPermissionScheme().getId())
                .setPermissionSchemeName(p.getPermissionScheme().getName())
                .setStoreRevisions(p.isStoreRevisions())
                .setAllowReviewersToJoin(p.isAllowReviewersToJoin())
                .setDefaultDuration(p.getDefaultDuration())
                .setDefaultReviewerUsers(spiUserUtils.getNamesFromUsers(p.getDefaultReviewers()))
                .setDefaultModerator(p.getDefaultModerator() == null ? null : p.getDefaultModerator().getUsername())
                .setModeratorEnabled(p.isModeratorEnabled())
                .setAllowedReviewerUsers(isGetAllUsers ? spiUserUtils.getUserNamesOfAllowedReviewers(p) : null)
                .setAllowedReviewerGroups(Lists.newArrayList(p.getAllowedReviewerGroups()))
                .setDefaultObjectives(p.getDefaultObjectives())
                .build();
    }

    @Override
    public ChangesetDataFE createChangesetDataFEFrom(final ChangeSet changeset)
    {
        final Set<String> branches = changeset.getBranches();

        Iterable<FileRevisionKeyData> revisionIterator;
        Iterable<FileRevisionData> revisionDataIterator;
        // The iterable factories declare DbException, so it is wrapped in an unchecked exception
        // carrying the changeset id to fit this method's signature.
        try
        {
            revisionIterator = createFileRevisionKeyDataIterator(changeset);
            revisionDataIterator = createFileRevisionDataIterator(changeset);
        }
        catch (DbException e)
        {
            throw new RuntimeException("Error accessing changeset " + changeset.getId(), e);
        }

        final String repositoryName = changeset.getRepName();
        final String csid = changeset.getId();
        final String displayId = changeset.getDisplayId();
        final Date date = changeset.getDateValue();
        final String author = changeset.getAuthor();
        final String comment = changeset.getComment();
        // Parents and children are copied into LinkedHashSets, keeping their source order and
        // dropping duplicates.
        final Set<String> parents = new LinkedHashSet<String>(changeset.getParents());
        final Set<String> children = new LinkedHashSet<String>(changeset.getChildren());
        final Set<String> tags = changeset.getTags();
        // Fixes are read only from Perforce changesets; every other changeset type passes null.
        Collection<String> fixes = null;
        if (changeset instanceof P4ChangeSet)
        {
            P4ChangeSet p4ChangeSet = (P4ChangeSet) changeset;
            fixes = p4ChangeSet.getFixes();
        }

        // An empty or missing tag set is passed on as null, so the result holds either a non-empty
        // set or null.
        boolean showTags = ((tags != null) && tags.size() > 0);

        // The two iterables are not consumed here; the revision count is read now, while revision
        // contents are read only when a caller iterates.
        return new ChangesetDataFE(repositoryName, csid, displayId, date, author, comment, branches,
                                   (showTags ? tags : null), parents, children, revisionIterator, revisionDataIterator,
                                   changeset.getRevisionInfosCount(), null, fixes);
    }

    @Override
    public Iterable<FileRevisionKeyData> createFileRevisionKeyDataIterator(final ChangeSet changeset) throws DbException
    {
        // Each call to iterator() asks the changeset for a fresh revisions iterable, so the result
        // can be iterated more than once; removal is not supported.
        return new Iterable<FileRevisionKeyData>()
        {
            @Override
            public Iterator<FileRevisionKeyData> iterator()
            {
                return new Iterator<FileRevisionKeyData>()
                {
                    // Initialised when the anonymous iterator is created, that is, once per
                    // iterator() call.
                    Iterator<? extends FileRevision> iterator = changeset.getRevisionsIterable().iterator();

                    @Override
                    public boolean hasNext()
                    {
                        return iterator.hasNext();
                    }

                    @Override
                    public FileRevisionKeyData next()
                    {
                        FileRevision nextRev = iterator.next();
                        RevInfoKey revInfoKey = nextRev.getRevInfoKey();
                        // Keeps only the path string and revision string of each file revision.
                        return new FileRevisionKeyData(revInfoKey.getPath().getPath(), revInfoKey.getRev());
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @Override
    public Iterable<FileRevisionData> createFileRevisionDataIterator(final ChangeSet changeset) throws DbException
    {
        // Same lazy structure as the key iterable, but each revision becomes a full
        // FileRevisionData tagged with the changeset's repository name.
        return new Iterable<FileRevisionData>()
        {
            @Override
            public Iterator<FileRevisionData> iterator()
            {
                return new Iterator<FileRevisionData>()
                {
                    Iterator<? extends FileRevision> iterator = changeset.getRevisionsIterable().iterator();

                    @Override
                    public boolean hasNext()
                    {
                        return iterator.hasNext();
                    }

                    @Override
                    public FileRevisionData next()
                    {
                        FileRevision nextRev = iterator.next();

                        return createFileRevisionData(nextRev, changeset.getRepName());
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Keeps only the revision string of each ancestor, in input order, and drops the paths; an
     * empty list gives an empty list.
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

    @Override
    public FileRevisionData createFileRevisionData(FileRevision fileRevision, String repositoryName)
    {
        String path = fileRevision.getPath().getPath();
        String rev = fileRevision.getRevision();
        String author = fileRevision.getAuthor();
        // The long from getDate() is passed to new Date, so it is taken as milliseconds since the
        // epoch.
        Date date = new Date(fileRevision.getDate());
        FileRevisionData.FileRevisionState fileRevisionState;
        // Dead is checked first, so a revision that is both dead and added is reported as REMOVED.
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
        List<String> ancestors = getAncestorRevisions(fileRevision.getAncestors());
        String comment = fileRevision.getComment();

        // Removed revisions keep an empty link; otherwise, for revision 5 in repository myrepo
        // whose path renders as src/A.java, the link is /browse/~raw,r=5/myrepo/src/A.java, with
        // no encoding applied.
        String contentLink = "";
        if (!fileRevision.isDead())
        {
            contentLink = "/browse/~raw,r=" + fileRevision.getRevision() + "/" + repositoryName + "/" + fileRevision.getPath();
        }
        return new FileRevisionData(path, rev, author, date, fileRevisionState, totalLines, linesAdded, linesRemoved,
                                   csid, ancestors, comment, contentLink);
    }

    @Override
    public RevisionCache getRevisionCache(String repositoryName)
    {
        RepositoryHandle rep = this.getRepositoryHandle(repositoryName);

        // The thread's Disposer instance is pushed before acquiring the engine and popped in
        // finally, so the stack stays balanced even when a StateException is thrown.
        Disposer.pushThreadInstance();
        RevisionCache cache;
        try
        {
            cache = rep.acquireEngine().getRevisionCache();
        }
        catch (RepositoryHandle.StateException e)
        {
            // The repository's state description is added to the message so callers can see why
            // the engine could not be acquired.
            throw new IllegalRepositoryStateException(
                    "repository is in wrong state: " + rep.getStateDescription(), e);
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
        // Looks the key up in the repository's revision cache; a null result becomes
        // NotFoundException naming the key, so this method never returns null.
        RevInfoKey rik = new RevInfoKey(new Path(path), rev);
        RevisionCache revisionCache = getRevisionCache(repositoryName);

        FileRevision rinfo = revisionCache.getFileRevision(rik);
        if (rinfo == null)
        {
            throw new NotFoundException("file/revision not found: " + rik);
        }
        return rinfo;
    }

    @Override
    public ReviewData createReviewData(Review review)
    {
        return applyToReviewBuilder(new ReviewData.Builder(), review).build();
    }

    @Override
    public ReviewData.Builder applyToReviewBuilder(ReviewData.Builder reviewBuilder, Review review)
    {
        // Fills a caller-supplied builder and returns it unbuilt, so callers can set more fields
        // before build; users go through createUserData, the parent review becomes a PermId or
        // null, and an unmapped state throws.
        return reviewBuilder
                .setPermaId(review.getPermaId())
                .setPermaIdHistory(review.getPermaIdHistoryAsStrings())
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
                .setParentReview(review.getParentReview() == null ? null : new PermId(review.getParentReview().getPermaId()))
                .setCreateDate(review.getCreateDate())
                .setCloseDate(review.getClosedDate())
                .setDueDate(review.getDueDate())
                .setReminderDate(review.getReminderDate())
                .setMetricsVersion(review.getMetricsVersion())
                .setJiraIssueKey(review.getJiraIssueKey());
    }

    @Override
    public ReviewData.State modelStateToDataState(State state)
    {
        // Every model state type must map to a ReviewData state; a missing mapping throws with the
        // state's verbage instead of returning null.
        ReviewData.State dataState = state.getStateType().getReviewDataState();
        if (dataState == null)
        {
            throw new RuntimeException("Unknown state " + state.getVerbage());
        }
        return dataState;
    }

    @Override
    public FisheyeReviewItemData.FileType asFileType(String type)
    {
        // Null, unrecognised names and enum constants other than FILE and DIRECTORY all give
        // Unknown; since valueOf is case-sensitive, "FILE" gives File but "file" gives Unknown.
        if (type != null)
        {
            try
            {
                switch (ContentManager.FileType.valueOf(type))
                {
                    case FILE:
                        return FisheyeReviewItemData.FileType.File;
                    case DIRECTORY:
                        return FisheyeReviewItemData.FileType.Directory;
                    default:
                        return FisheyeReviewItemData.FileType.Unknown;
                }
            }
            catch (IllegalArgumentException ex)
            {
                // unrecognised type name, treated as unknown
            }
        }
        return FisheyeReviewItemData.FileType.Unknown;
    }

    @Override
    public FisheyeReviewItemData.FileType convertFileType(String type)
    {
        // Alias of asFileType.
        return asFileType(type);
    }

    @Override
    public FisheyeReviewItemData.CommitType asCommitType(CrucibleRevision fileRevision)
    {
        // Flags are checked in a fixed order and the first true one wins, so a revision marked
        // both added and moved reports Added; null flags count as false.
        if (isTrue(fileRevision.isAdded()))
        {
            return FisheyeReviewItemData.CommitType.Added;
        }
        else if (isTrue(fileRevision.isDeletion()))
        {
            return FisheyeReviewItemData.CommitType.Deleted;
        }
        else if (isTrue(fileRevision.isModified()))
        {
            return FisheyeReviewItemData.CommitType.Modified;
        }
        else if (isTrue(fileRevision.isMoved()))
        {
            return FisheyeReviewItemData.CommitType.Moved;
        }
        else if (isTrue(fileRevision.isCopied()))
        {
            return FisheyeReviewItemData.CommitType.Copied;
        }
        return FisheyeReviewItemData.CommitType.Unknown;
    }

    /**
     * Same as {@link #asCommitType}.
     */
    @Override
    public FisheyeReviewItemData.CommitType getSPICommitType(CrucibleRevision fileRevision)
    {
        return asCommitType(fileRevision);
    }

    private boolean isTrue(Boolean value)
    {
        // Null-safe unboxing: null counts as false.
        return (value != null && value);
    }

    @Override
    public String createPatchContentUrlFromPatch(Patch patch)
    {
        String contextPath = rootConfig.getContextPath();
        // A leading slash is stripped, so context "/fecru", review CR-1 and patch id 7 give
        // "fecru/cru/CR-1/downloadpatch/7/" plus the URI-encoded file name; an empty context gives
        // a string starting with "/cru/".
        if (contextPath.startsWith("/"))
        {
            contextPath = contextPath.substring(1);
        }
        return String.format("%s/cru/%s/downloadpatch/%s/%s", contextPath, patch.getReview().getPermaId(),
                     Integer.toString(patch.getId()), FishEyeURLEncoder.uriEncode(patch.getUploadItem().getOriginalName()));
    }

    @Override
    public String createRevisionContentUrlFromFRX(FRXRevision revision)
    {
        // Same leading-slash stripping as the patch URL, then the remaining URL is built by
        // createRevisionContentUrl.
        String contextPath = rootConfig.getContextPath();
        if (contextPath.startsWith("/"))
        {
            contextPath = contextPath.substring(1);
        }
        return createRevisionContentUrl(contextPath, revision.getFrx().getReview().getPermaId(), revision.getRevision().getId(),
                                        revision.getRevision().getPath());
    }

    @Override
    public String createRevisionContentUrl(String ctx, String permaId, int revisionId, String path)
    {
        // ctx is inserted exactly as given and the path is path-encoded; for example "fecru", CR-1
        // and revision 12 give "fecru/cru/CR-1/rawcontent/12/" plus the encoded path.
        return String.format("%s/cru/%s/rawcontent/%s/%s", ctx, permaId, revisionId, FishEyeURLEncoder.pathEncode(path));
    }

    @Override
    public ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision, boolean isPatchSource)
    {
        // Alias of createRevisionData with an explicit patch-source flag.
        return createRevisionData(frxRevision, isPatchSource);
    }

    @Override
    public ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision)
    {
        // Alias of createRevisionData that works out the patch-source flag.
        return createRevisionData(frxRevision);
    }

    @Override
    public ReviewItemRevisionData createRevisionData (FRXRevision frxRevision, boolean isPatchSource)
    {
        final CrucibleRevision crurev = frxRevision.getRevision();
        // patches are downloaded through the patch URL, other sources through the raw content URL
        final String url = isPatchSource ?
                createPatchContentUrlFromPatch(PatchManager.findPatch(crurev)) : createRevisionContentUrlFromFRX(frxRevision);

        // The file type name goes through asFileType and the commit type through asCommitType;
        // changed lines are not a constructor argument, so they are set afterwards.
        final ReviewItemRevisionData revisionData = new ReviewItemRevisionData(frxRevision.getDateAdded(), crurev.getRevision(),
                                                                               crurev.getPath(), asFileType(crurev.getFileType()), asCommitType(crurev), url,
                                                                               crurev.getSourceName());
        revisionData.setChangedLines(frxRevision.getLinesChanged());
        return revisionData;
    }

    @Override
    public ReviewItemRevisionData createRevisionData(FRXRevision frxRevision)
    {
        // Whether the source is a patch source is decided from the revision's source name, which
        // chooses between the patch-download and raw-content URL forms.
        return createRevisionData(frxRevision, sourceFactory.isPatchSource(frxRevision.getRevision().getSourceName()));
    }

    @Override
    public User getUserFromPrincipal(Principal principal)
    {
        // Passed straight to SPIUserUtils, like the other user and permission methods below.
        return spiUserUtils.getUserFromPrincipal(principal);
    }

    /**
     * CrucibleUserManager is not needed to run this method.
     */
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

    /**
     * CrucibleUserManager is not needed to run this method.
     */
    @Override
    public User getUserByName(String name, CrucibleUserManager userManager)
    {
        return getUserByName(name);
    }

    @Override
    public Set<UserData> crucibleUsersToUserDataSet(Collection<User> users)
    {
        return spiUserUtils.crucibleUsersToUserDataSet(users);
    }

    @Override
    public Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData)
    {
        return spiUserUtils.userDataCollectionToCrucibleUserSet(userData);
    }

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

    @Override
    public ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException
    {
        return spiUserUtils.createReviewerData(reviewer);
    }

    @Override
    public User getUser(UserData userData)
    {
        return spiUserUtils.getUser(userData);
    }

    @Override
    public boolean hasPermissionToAccess(RepositoryHandle repositoryHandle)
    {
        return spiUserUtils.hasPermissionToAccess(repositoryHandle);
    }

    @Override
    public void requireUserHasPermissionToAccess(String repositoryName)
    {
        // Any failure for a repository the user may not access comes from SPIUserUtils; this
        // method adds nothing.
        spiUserUtils.requireUserHasPermissionToAccess(repositoryName);
    }
}
