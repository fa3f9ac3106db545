/*
 * Holds one revision of a review item: seven values fixed by the constructor plus a changed-line
 * count set afterwards. Its file and commit types use the types nested in FisheyeReviewItemData.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;

/**
 * One revision held by a review item: when it was added, its file and commit type, content url
 * and source, and the number of lines it changed.
 */
public class ReviewItemRevisionData {
    private final Date addDate;
    private final String revision;
    private final String path;
    private final FisheyeReviewItemData.FileType fileType;
    private final FisheyeReviewItemData.CommitType commitType;
    private final String contentUrl;
    private final String source;
    /**
     * This is the only mutable field and not a constructor argument, so it reads 0 until
     * setChangedLines is called; nothing checks that the value is non-negative.
     */
    private int changedLines;

    public ReviewItemRevisionData(Date addDate, String revision, String path, FisheyeReviewItemData.FileType fileType,
                                  FisheyeReviewItemData.CommitType commitType, String contentUrl, String source) {
        this.addDate = addDate;
        this.revision = revision;
        this.path = path;
        this.fileType = fileType;
        this.commitType = commitType;
        this.contentUrl = contentUrl;
        this.source = source;
    }

    public Date getAddDate() {
        return addDate;
    }

    public String getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public FisheyeReviewItemData.FileType getFileType() {
        return fileType;
    }

    public FisheyeReviewItemData.CommitType getCommitType() {
        return commitType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getSource() {
        return source;
    }

    public int getChangedLines() {
        return changedLines;
    }

    /**
     * Overwrites the count rather than adding to it: calling it with 3 and then 5 leaves 5.
     */
    public void setChangedLines(int changedLines) {
        this.changedLines = changedLines;
    }
}
