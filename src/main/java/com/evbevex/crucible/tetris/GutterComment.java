package com.evbevex.crucible.tetris;

import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.InlineCommentRevisionDetail;

import java.util.SortedSet;

/**
 * An inline comment placed on the revision shown: the (1-based) lines it covers there and the
 * line after which it is shown in the gutter (-1 when it could not be placed).
 */
public class GutterComment {
    private final SortedSet<Integer> lineRange;
    private final FRXRevision frxRevision;
    private final InlineCommentRevisionDetail commentDetail;
    private final int gutterLine;

    public GutterComment(SortedSet<Integer> lineRange, FRXRevision frxRevision,
                         InlineCommentRevisionDetail commentDetail, int gutterLine) {
        this.lineRange = lineRange;
        this.frxRevision = frxRevision;
        this.commentDetail = commentDetail;
        this.gutterLine = gutterLine;
    }

    public SortedSet<Integer> getLineRange() {
        return lineRange;
    }

    public FRXRevision getFrxRevision() {
        return frxRevision;
    }

    public InlineCommentRevisionDetail getCommentDetail() {
        return commentDetail;
    }

    public int getGutterLine() {
        return gutterLine;
    }
}
