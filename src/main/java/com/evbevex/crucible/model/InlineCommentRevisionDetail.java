/*
 * Holds the line range one inline comment covers in one revision as plain text, and expands it
 * into line numbers through LineRangeUtil only when asked. Equality and hashing follow the id: two
 * saved details with the same id are equal, and an unsaved one (null id) equals only itself.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.util.LineRangeUtil;

import java.util.SortedSet;

/**
 * The lines an inline comment covers in one revision of the file, as a range string such as
 * "23-48,83".
 */
public class InlineCommentRevisionDetail {
    private Integer id;
    private FRXRevision frxRevision;
    private InlineComment inlineComment;
    private String lineRange;

    public InlineCommentRevisionDetail() {
    }

    /**
     * Sets only this side of the link. The detail is not added to inlineComment's details set, so
     * a caller must add it there too for getFromDetail, getToDetail and getHighestLineNumber to
     * see it.
     */
    public InlineCommentRevisionDetail(FRXRevision frxRevision, InlineComment inlineComment, String lineRange) {
        this.frxRevision = frxRevision;
        this.inlineComment = inlineComment;
        this.lineRange = lineRange;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public FRXRevision getFrxRevision() {
        return frxRevision;
    }

    public void setFrxRevision(FRXRevision frxRevision) {
        this.frxRevision = frxRevision;
    }

    public InlineComment getInlineComment() {
        return inlineComment;
    }

    public void setInlineComment(InlineComment inlineComment) {
        this.inlineComment = inlineComment;
    }

    public String getLineRange() {
        return lineRange;
    }

    public void setLineRange(String lineRange) {
        this.lineRange = lineRange;
    }

    /**
     * @return each line of the range, e.g. "3-5,8" gives 3, 4, 5, 8
     */
    public SortedSet<Integer> getIndividualLines() {
        // Parses again on every call, so a change made through setLineRange shows at once.
        // InlineComment.getHighestLineNumber takes last() of this sorted result to find the
        // highest line.
        return LineRangeUtil.parseLineRange(lineRange);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null || !(o instanceof InlineCommentRevisionDetail)) return false;
        return id.equals(((InlineCommentRevisionDetail) o).getId());
    }

    @Override
    public int hashCode() {
        // A saved detail hashes to its id, e.g. id 17 gives 17; an unsaved one falls back to the
        // identity hash, matching equals.
        return id == null ? System.identityHashCode(this) : id;
    }
}
