/*
 * Describes one review item through final fields: the from and to sides, each a path, a revision
 * and a content url, plus change flags, patch source, anchor, author, commit date and expanded
 * revisions. The perm id and the participant set are handed to ReviewItemData. Every other
 * argument is stored here as given, without copying.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A review item of a repository or uploaded file: its from and to revisions with their content
 * urls, the patch it came from (if any), and every revision it holds (expanded revisions).
 */
public class FisheyeReviewItemData extends ReviewItemData {
    public enum FileType {
        File, Directory, Unknown
    }

    /**
     * Its constants match the five flags of FisheyeReviewItemAttibutes, plus Unknown.
     */
    public enum CommitType {
        Added, Deleted, Modified, Moved, Copied, Unknown
    }

    private final String repositoryName;
    private final String fromPath;
    private final String fromRevision;
    private final String fromContentUrl;
    private final String toPath;
    private final String toRevision;
    private final String toContentUrl;
    /**
     * The change flags as a separate object, which may hold several true flags at once, unlike a
     * single CommitType value.
     */
    private final FisheyeReviewItemAttibutes attributes;
    private final String patchUrl;
    private final AnchorData anchorData;
    private final FileType fileType;
    private final String authorName;
    private final Date commitDate;
    /**
     * Boxed, so it can be null as well as true or false; isShowAsDiff returns it as stored, so
     * unboxing a null result throws NullPointerException.
     */
    private final Boolean showAsDiff;
    /**
     * Stored as the list passed in, so the caller's later changes to that list show through
     * getExpandedRevisions.
     */
    private final List<ReviewItemRevisionData> expandedRevisions;

    public FisheyeReviewItemData(String repositoryName, String fromPath, String fromRevision, String fromContentUrl,
                                 String toPath, String toRevision, String toContentUrl,
                                 FisheyeReviewItemAttibutes attributes, String permId, String patchUrl,
                                 AnchorData anchorData, FileType fileType, String authorName, Date commitDate,
                                 Boolean showAsDiff, Set<ParticipantStatus> participants,
                                 List<ReviewItemRevisionData> expandedRevisions) {
        // ReviewItemData takes the perm id and participants; this class keeps only the
        // file-specific fields.
        super(permId, participants);
        this.repositoryName = repositoryName;
        this.fromPath = fromPath;
        this.fromRevision = fromRevision;
        this.fromContentUrl = fromContentUrl;
        this.toPath = toPath;
        this.toRevision = toRevision;
        this.toContentUrl = toContentUrl;
        this.attributes = attributes;
        this.patchUrl = patchUrl;
        this.anchorData = anchorData;
        this.fileType = fileType;
        this.authorName = authorName;
        this.commitDate = commitDate;
        this.showAsDiff = showAsDiff;
        this.expandedRevisions = expandedRevisions;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public String getFromContentUrl() {
        return fromContentUrl;
    }

    public String getToPath() {
        return toPath;
    }

    public String getToRevision() {
        return toRevision;
    }

    public String getToContentUrl() {
        return toContentUrl;
    }

    public FisheyeReviewItemAttibutes getAttributes() {
        return attributes;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public AnchorData getAnchorData() {
        return anchorData;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public Boolean isShowAsDiff() {
        return showAsDiff;
    }

    public List<ReviewItemRevisionData> getExpandedRevisions() {
        return expandedRevisions;
    }
}
