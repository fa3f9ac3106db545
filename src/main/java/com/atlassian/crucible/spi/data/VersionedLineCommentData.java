/*
 * Extends the common comment fields with the review item the comment belongs to and its line
 * ranges. The from/to ranges are fixed at construction, and an optional per-revision list is set
 * afterwards. The range strings are stored as given and never parsed here.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A comment on a review item, optionally on line ranges of its revisions. The from/to line
 * ranges are those on the first and last revision of the item.
 */
public class VersionedLineCommentData extends CommentData {
    /**
     * The line range ("3-5,9") a comment covers on one revision.
     */
    public static class LineRangeDetail {
        /**
         * Both values are plain strings held as given; nothing here checks that the revision
         * exists or that the range has the described form.
         */
        private final String revision;
        private final String range;

        public LineRangeDetail(String revision, String range) {
            this.revision = revision;
            this.range = range;
        }

        public String getRevision() {
            return revision;
        }

        public String getRange() {
            return range;
        }
    }

    private final PermId<ReviewItemData> reviewItemId;
    private final String fromLineRange;
    private final String toLineRange;
    /**
     * Not a constructor argument, so it stays null until setLineRanges is called; the list is kept
     * as passed, not copied.
     */
    private List<LineRangeDetail> lineRanges;

    /**
     * fromLineRange and toLineRange sit between createDate and permaId in this signature but go
     * only to this class. Every other argument after reviewItemId passes to CommentData in the
     * same order, so swapping two adjacent String arguments here would still compile.
     */
    public VersionedLineCommentData(PermId<ReviewItemData> reviewItemId, String message, String messageAsHtml,
                                    boolean draft, boolean deleted, boolean defectRaised, boolean defectApproved,
                                    Status readStatus, UserData user, Date createDate, String fromLineRange,
                                    String toLineRange, String permaId, List<GeneralCommentData> replies,
                                    Map<String, CustomFieldData> metrics, String parentCommentPermId) {
        super(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus, user, createDate, permaId,
                replies, metrics, parentCommentPermId);
        this.reviewItemId = reviewItemId;
        this.fromLineRange = fromLineRange;
        this.toLineRange = toLineRange;
    }

    public PermId<ReviewItemData> getReviewItemId() {
        return reviewItemId;
    }

    public String getFromLineRange() {
        return fromLineRange;
    }

    public String getToLineRange() {
        return toLineRange;
    }

    public List<LineRangeDetail> getLineRanges() {
        return lineRanges;
    }

    public void setLineRanges(List<LineRangeDetail> lineRanges) {
        this.lineRanges = lineRanges;
    }
}
