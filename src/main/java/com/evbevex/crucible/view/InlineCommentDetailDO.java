/*
 * Holds one inline comment together with its detail on the "to" side and the "from" side of a
 * diff, plus the set of commented lines on each side, and turns them into display text such as
 * revision labels and line ranges. Callers set either or both details, feed line numbers through
 * addToLineRange and addFromLineRange, and raise lastTo and lastFrom to the highest line on each
 * side. While diff lines are walked, isLastToLine and isLastFromLine share a matched flag, so a
 * comment that has lines on both sides is reported at only one of its two last lines. Visibility
 * builds up as an OR over calls to addVisible.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.util.LineRangeUtil;

import it.unimi.dsi.fastutil.ints.IntAVLTreeSet;

import java.util.Collection;
import java.util.SortedSet;

/** Groups an inline comment and rolls up the comment's revision details -
 *  e.g. show which lines of the to or from file are commented upon  */
public class InlineCommentDetailDO {
    /**
     * Either side may be null; isToOnly, isFromOnly and getRevisionStr branch on which of the two
     * are set.
     */
    private InlineCommentRevisionDetail toICRD;
    private InlineCommentRevisionDetail fromICRD;

    /**
     * Highest line seen on each side, starting at 0; the setters only ever raise them, so
     * setLastTo(12) followed by setLastTo(7) leaves 12.
     */
    private int lastTo;
    private int lastFrom;
    /**
     * Null until the first add call on that side; the IntAVLTreeSet keeps lines sorted with no
     * duplicates, so adding 3, 1, 3 stores 1 and 3.
     */
    private SortedSet<Integer> toLineRange;
    private SortedSet<Integer> fromLineRange;

    private Comment comment;

    private User currentUser;
    private final UnreadManager unreadManager;
    private boolean visible = false;

    public boolean isVisible() {
        return visible;
    }

    // Make visible if any revision is visible.
    public void addVisible(boolean visible) {
        // Once true it stays true, because a later false ORed in cannot clear it.
        this.visible |= visible;
    }

    private Principal currentPrincipal;

    public InlineCommentDetailDO(UnreadManager unreadManager, User currentUser, Principal currentPrincipal) {
        this.unreadManager = unreadManager;
        this.currentUser = currentUser;
        this.currentPrincipal = currentPrincipal;
    }

    public void setToICRD(InlineCommentRevisionDetail toICRD) {
        // The comment is taken from whichever side was set last; passing null keeps the detail
        // null but leaves the current comment in place.
        this.toICRD = toICRD;
        if (toICRD != null) {
            comment = toICRD.getInlineComment().getComment();
        }
    }

    public void setFromICRD(InlineCommentRevisionDetail fromICRD) {
        this.fromICRD = fromICRD;
        if (fromICRD != null) {
            comment = fromICRD.getInlineComment().getComment();
        }
    }

    public Integer getId() {
        return comment == null ? null : comment.getId();
    }

    public boolean isDraft() {
        return comment != null && comment.isDraft();
    }

    public CommentDO getCommentDO() {
        // Builds a new CommentDO on every call rather than caching one.
        return comment != null ? new CommentDO(unreadManager, comment, currentUser, currentPrincipal) : null;
    }

    public String getToLineRange() {
        // Returns an empty string when there is no to-side detail, even if lines were added for
        // that side.
        if (toICRD != null) {
            return LineRangeUtil.generateLineRange(toLineRange);
        } else {
            return "";
        }
    }

    public void addToLineRange(Collection<Integer> lines) {
        // The set is created even for a null or empty argument, so the side becomes non-null but
        // empty, which isLineRangeEmpty treats the same as null.
        if (toLineRange == null)
            toLineRange = new IntAVLTreeSet();
        if (lines != null && lines.size() > 0) {
            toLineRange.addAll(lines);
        }
    }

    public String getFromLineRange() {
        if (fromICRD != null) {
            return LineRangeUtil.generateLineRange(fromLineRange);
        } else {
            return "";
        }
    }

    public void addFromLineRange(Collection<Integer> lines) {
        if (fromLineRange == null)
            fromLineRange = new IntAVLTreeSet();
        if (lines != null && lines.size() > 0) {
            fromLineRange.addAll(lines);
        }
    }

    public String getToRevisionStr() {
        return toICRD != null ? toICRD.getFrxRevision().getRevision().getRevisionDisplayName() : "";
    }

    public String getFromRevisionStr() {
        return fromICRD != null ? fromICRD.getFrxRevision().getRevision().getRevisionDisplayName() : "";
    }

    public FRXRevision getToFrxRevision() {
        return toICRD == null ? null : toICRD.getFrxRevision();
    }

    public FRXRevision getFromFrxRevision() {
        return fromICRD == null ? null : fromICRD.getFrxRevision();
    }

    public String getRevisionStr() {
        // From-only gives the from label, to-only or equal details give the single to label, and
        // otherwise both are joined, so display names 3 and 5 give "3-5".
        if (isFromOnly()) {
            return getFromRevisionStr();
        } else if (isToOnly() || toICRD.equals(fromICRD)) {
            return getToRevisionStr();
        } else {
            return getFromRevisionStr() + "-" + getToRevisionStr();
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Calls isEmpty on the range of each side whose detail is set, so addFromLineRange or
     * addToLineRange must have run for that side first; one line gives "line", more give "lines".
     */
    public String getLinesPerRevisionString() {
        StringBuilder str = new StringBuilder("");
        if (fromICRD != null) {
            str.append(" Revision ").append(getFromRevisionStr());

            if (!fromLineRange.isEmpty()) {
                str.append(", ");
                str.append(fromLineRange.size() == 1 ? "line " : "lines ");
                str.append(getFromLineRange());
            }
        }
        if (toICRD != null) {
            str.append(" Revision ").append(getToRevisionStr());
            if (!toLineRange.isEmpty()) {
                str.append(", ");
                str.append(toLineRange.size() == 1 ? "line " : "lines ");
                str.append(getToLineRange());
            }
        }
        return str.toString();
    }

    public String getPath() {
        // The to side takes precedence for the path, with the from side used only when there is no
        // to-side detail.
        if (toICRD != null) {
            return toICRD.getFrxRevision().getRevision().getPath();
        } else if (fromICRD != null) {
            return fromICRD.getFrxRevision().getRevision().getPath();
        } else {
            return null;
        }
    }


    public int getLastTo() {
        return lastTo;
    }

    public void setLastTo(int lastTo) {
        if (lastTo > this.lastTo)
            this.lastTo = lastTo;
    }

    public int getLastFrom() {
        return lastFrom;
    }

    public void setLastFrom(int lastFrom) {
        if (lastFrom > this.lastFrom)
            this.lastFrom = lastFrom;
    }

    public boolean isFromOnly() {
        return toICRD == null && fromICRD != null;
    }

    public boolean isToOnly() {
        return toICRD != null && fromICRD == null;
    }

    /**
     * True only on the lastFrom line and only if the from side has lines; if the to side has none,
     * the comment belongs to the from side alone and is reported at once. With lines on both
     * sides, whichever of the two last-line checks matches first only sets matched and returns
     * false, and the second returns true. For example, with lastFrom 10 and lastTo 12,
     * isLastFromLine(10) gives false and then isLastToLine(12) gives true.
     */
    public boolean isLastFromLine(int line) {
        if (lastFrom != line)
            return false;
        if (isLineRangeEmpty(fromLineRange))  // do not show comment if it has no lines on the from-side
            return false;
        if (isLineRangeEmpty(toLineRange)) {
            matched = true;
            return true;
        }
        if (matched) {
            return true;
        }
        matched = true;
        return false;
    }

    private boolean isLineRangeEmpty(SortedSet lineRange) {
        return lineRange == null || lineRange.isEmpty();
    }

    /**
     * Shared by both last-line checks and never reset, so each instance reports a two-sided
     * comment once.
     */
    private boolean matched = false; // set once either side has matched its last line

    public boolean isLastToLine(int line) {
        if (lastTo != line)
            return false;
        if (isLineRangeEmpty(fromLineRange)) {
            matched = true;
            return true;
        }
        if (isLineRangeEmpty(toLineRange)) // do not show comment if it has no lines on the to-side
            return false;
        if (matched) {
            return true;
        }
        matched = true;
        return false;
    }

    public int getGutterLine() {
        // Uses lastFrom only when the from side alone has lines; otherwise, including when both
        // sides are empty, it uses lastTo, which is still 0 if never set.
        if (isLineRangeEmpty(toLineRange) && !isLineRangeEmpty(fromLineRange)) {
            return lastFrom;
        } else {
            return lastTo;
        }
    }

    public FileRevisionExtraInfo getFrx() {
        // Prefers the to side's file revision and falls back to the from side.
        return toICRD != null ? toICRD.getFrxRevision().getFrx() : fromICRD.getFrxRevision().getFrx();
    }
}
