/*
 * Declares conversions from model objects (repositories, projects, changesets, file revisions,
 * reviews and their revisions) to SPI data classes, along with repository and revision lookups. It
 * also declares many of the user conversions and access checks found in SPIUserUtils, with the
 * same signatures, plus extra overloads that take a CrucibleUserManager. Several members come in
 * pairs with matching parameters, such as asFileType and convertFileType, or asCommitType and
 * getSPICommitType.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.FileRevisionKeyData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import java.util.Collection;
import java.util.Set;

/**
 * Converts between the model and the SPI data classes, and looks up repositories, revisions and users
 * for the services.
 */
public interface SPIUtils {
    RepositoryDataFE createRepositoryDataFEFrom(RepositoryHandle repositoryHandle);

    RepositoryHandle getRepositoryHandle(String repositoryName);

    ProjectData createProjectData(Project p);

    ProjectData createProjectData(Project p, boolean isGetAllUsers);

    ChangesetDataFE createChangesetDataFEFrom(ChangeSet changeset);

    /**
     * Only these two iterator factories declare DbException, so a caller asking for a changeset's
     * revisions must handle it.
     */
    Iterable<FileRevisionKeyData> createFileRevisionKeyDataIterator(ChangeSet changeset) throws DbException;

    Iterable<FileRevisionData> createFileRevisionDataIterator(ChangeSet changeset) throws DbException;

    FileRevisionData createFileRevisionData(FileRevision fileRevision, String repositoryName);

    RevisionCache getRevisionCache(String repositoryName);

    FileRevision getFileRevision(String repositoryName, String path, String rev);

    ReviewData createReviewData(Review review);

    /**
     * Takes and returns a ReviewData.Builder, so review fields can be filled into a builder that
     * the caller keeps chaining before build(); createReviewData instead returns finished data.
     */
    ReviewData.Builder applyToReviewBuilder(ReviewData.Builder reviewBuilder, Review review);

    /**
     * The target is ReviewData.State, whose ten constants include Unknown; changing either enum
     * means checking this mapping.
     */
    ReviewData.State modelStateToDataState(State state);

    FisheyeReviewItemData.FileType asFileType(String type);

    FisheyeReviewItemData.FileType convertFileType(String type);

    FisheyeReviewItemData.CommitType asCommitType(CrucibleRevision fileRevision);

    FisheyeReviewItemData.CommitType getSPICommitType(CrucibleRevision fileRevision);

    String createPatchContentUrlFromPatch(Patch patch);

    String createRevisionContentUrlFromFRX(FRXRevision revision);

    /**
     * Builds a content URL from a context string, a review permaId, an int revision id and a path;
     * it is the lower-level form next to the Patch and FRX variants above.
     */
    String createRevisionContentUrl(String ctx, String permaId, int revisionId, String path);

    /**
     * isPatchSource lets the caller mark a revision as coming from a patch; the one-argument
     * overloads of buildRevisionData and createRevisionData take no such flag.
     */
    ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision, boolean isPatchSource);

    ReviewItemRevisionData buildRevisionData(FRXRevision frxRevision);

    ReviewItemRevisionData createRevisionData (FRXRevision frxRevision, boolean isPatchSource);

    ReviewItemRevisionData createRevisionData(FRXRevision frxRevision);

    User getUserFromPrincipal(Principal principal);

    /**
     * These overloads take a CrucibleUserManager explicitly, while the one-argument forms of
     * getUserFromPrincipal and getUserByName take none.
     */
    User getUserFromPrincipal(Principal principal, CrucibleUserManager userManager);

    User getUserByName(String name);

    User getUserByName(String name, CrucibleUserManager userManager);

    Set<UserData> crucibleUsersToUserDataSet(Collection<User> users);

    Set<User> userDataCollectionToCrucibleUserSet(Collection<UserData> userData);

    UserData createUserData(User user);

    ReviewerData createReviewerData(User user, boolean completed);

    ReviewerData createReviewerData(ReviewParticipant reviewer) throws IllegalArgumentException;

    User getUser(UserData userData);

    boolean hasPermissionToAccess(RepositoryHandle repositoryHandle);

    void requireUserHasPermissionToAccess(String repositoryName);
}
