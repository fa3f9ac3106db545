package com.evbevex.crucible.tetris;

import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;

import java.util.AbstractList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For each revision of a review item, where each of its lines lands in the revision shown, worked
 * out from the diff between the two. Comments made on any revision can so be placed on the lines
 * of the shown one.
 */
public class TetrisGrid {
    private final Map<FRXRevision, List<TetrisLine>> grid = new HashMap<FRXRevision, List<TetrisLine>>();

    /**
     * @param hunkList the diff from the revision to the shown one; null when there is none (e.g.
     *                 the revision has no text), which gives an empty list: lines stay as they are
     */
    public void setHunkList(FRXRevision revision, HunkList hunkList) {
        grid.put(revision, hunkList == null ? Collections.<TetrisLine>emptyList() : new HunkLines(hunkList));
    }

    /**
     * @return per revision, its lines (by 0-based line number) as they land in the shown revision
     */
    public Map<FRXRevision, List<TetrisLine>> getTetrisGrid() {
        return grid;
    }

    /**
     * The lines of a revision mapped through a diff. Lines past the end of the revision (a
     * comment on a line that is no longer there) are mapped as lines after the last hunk.
     */
    private static class HunkLines extends AbstractList<TetrisLine> {
        private final HunkList hunkList;

        HunkLines(HunkList hunkList) {
            this.hunkList = hunkList;
        }

        @Override
        public TetrisLine get(int line) {
            int offset = 0;
            for (Hunk hunk : hunkList.getHunks()) {
                // 0-based starts; a side without lines starts after the line the hunk names
                int fromStart = hunk.getFromCount() > 0 ? hunk.getFrom() - 1 : hunk.getFrom();
                int toStart = hunk.getToCount() > 0 ? hunk.getTo() - 1 : hunk.getTo();
                if (line < fromStart) {
                    break;
                }
                if (line < fromStart + hunk.getFromCount()) {
                    if (hunk.getToCount() > 0) {
                        return new TetrisLine(toStart, toStart + hunk.getToCount() - 1, false);
                    }
                    return new TetrisLine(toStart - 1, toStart - 1, false);
                }
                offset = (toStart + hunk.getToCount()) - (fromStart + hunk.getFromCount());
            }
            return new TetrisLine(line + offset, line + offset, true);
        }

        @Override
        public int size() {
            return hunkList.getFromLineCount();
        }
    }
}
