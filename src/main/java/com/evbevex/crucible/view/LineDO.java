/*
 * Wraps one diff line pair and, on construction, asks the owning FRXDO for the inline comments on
 * its to-line and from-line, sorting them into visible and hidden maps keyed by comment id. Line
 * numbers from the pair are passed to the FRXDO, and used in class names, as the stored number
 * plus one. The FRXDO also supplies the id prefix for line element ids and the whole-file and
 * side-by-side settings.
 */
package com.evbevex.crucible.view;

import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.LinePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LineDO {
    private LinePair linepair;
    /**
     * Keyed by comment id, so a comment found on both the to-line and the from-line of the same
     * pair is kept once, and insertion order puts to-side comments before from-side ones.
     */
    private LinkedHashMap<Integer, InlineCommentDetailDO> commentsMap = new LinkedHashMap<Integer, InlineCommentDetailDO>();
    private LinkedHashMap<Integer, InlineCommentDetailDO> hiddenCommentsMap = new LinkedHashMap<Integer, InlineCommentDetailDO>();
    private List<InlineCommentDetailDO> invisibleComments;
    private FRXDO frxDO;

    public LineDO(LinePair linepair, FRXDO frxDO) {

        this.linepair = linepair;
        this.frxDO = frxDO;
        if (linepair.getTo() != null) {
            // The stored line number plus one is the number the FRXDO lookup expects.
            List<InlineCommentDetailDO> comments = frxDO.getToCommentsOnLine(linepair.getTo().getLineNumber() + 1);
            addComments(comments);
        }

        if (linepair.getFrom() != null) {
            List<InlineCommentDetailDO> comments = frxDO.getFromCommentsOnLine(linepair.getFrom().getLineNumber() + 1);
            addComments(comments);
        }
    }

    public String getLineClassString() {
        StringBuilder lineClass = new StringBuilder("");
        if (linepair.getFrom() != null) {
            // For from index 4 and to index 6 this yields "fromLine from5 toLine to7", with the
            // space only when both sides exist.
            lineClass.append("fromLine from").append(linepair.getFrom().getLineNumber() + 1);
            if (linepair.getTo() != null)
                lineClass.append(" ");
        }
        if (linepair.getTo() != null) {
            lineClass.append("toLine to").append(linepair.getTo().getLineNumber() + 1);
        }
        return lineClass.toString();
    }

    public boolean isWholeFile() {
        return frxDO.isWholeFile();
    }

    private boolean isSideBySide() throws Exception {
        return frxDO.getDiffDO().getDiffPrinter().isSideBySide();
    }

    private String makeLineId(String type, int line) {
        return makeLineId(type, Integer.toString(line), null);
    }

    private String makeLineId(String type, int start, int end) {
        return makeLineId(type, Integer.toString(start), Integer.toString(end));
    }


    /**
     * Produces "<frx id>_line<type><start>", plus ",<end>" when an end is given, so frx id 42,
     * type "to" and range 5 to 9 give "42_lineto5,9".
     */
    private String makeLineId(String type, String start, String end) {
        StringBuilder sb = new StringBuilder(frxDO.getId().toString());
        sb.append("_line").append(type);
        sb.append(start);
        if (end != null)
            sb.append(",").append(end);
        return sb.toString();
    }

    public LinePair getLinePair() {
        return linepair;
    }

    public Section getSection() {
        return linepair.getSection();
    }

    public List<InlineCommentDetailDO> getHiddenComments() {
        // Returns a fresh list on each call, so changes to it do not reach the map.
        return new ArrayList<InlineCommentDetailDO>(hiddenCommentsMap.values());
    }

    public boolean isHiddenCommentsEmpty() {
        return hiddenCommentsMap.isEmpty();
    }

    public List<InlineCommentDetailDO> getComments() {
        return new ArrayList<InlineCommentDetailDO>(commentsMap.values());
    }

    public boolean isHasComment() {
        return getComments().size() > 0;
    }

    private void addComments(List<InlineCommentDetailDO> comments) {
        for (InlineCommentDetailDO icDO : comments) {
            // Visibility alone picks the map; putting an id that is already present replaces the
            // value but keeps its original position in the LinkedHashMap.
            if (!icDO.isVisible()) {
                hiddenCommentsMap.put(icDO.getId(), icDO);
            } else {
                commentsMap.put(icDO.getId(), icDO);
            }
        }
    }

    public List<InlineCommentDetailDO> getInvisibleComments() {
        return invisibleComments;
    }

    public void setInvisibleComments(List<InlineCommentDetailDO> invisibleComments) {
        this.invisibleComments = invisibleComments;
    }

    public boolean isSkippedPrevious() {
        // True only on the first line of a section whose section reports that earlier lines were
        // skipped.
        return linepair.isStartOfSection() && getSection().isSkippedPrevious();
    }
}
