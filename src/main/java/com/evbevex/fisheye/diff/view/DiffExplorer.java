package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.DiffHelper;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;

import java.util.ArrayList;
import java.util.List;

/**
 * The diff of two texts (lines with their terminators), shown with a number of context lines
 * around each change.
 */
public class DiffExplorer {
    /** context lines shown around each change unless set otherwise */
    public static final int DEFAULT_CONTEXT_LINES = 3;

    private final List<String> fromLines;
    private final DiffInfo diffInfo;
    private final DiffOpts diffOpts;
    private final List<SectionView.Block> blocks;
    private int contextLines = DEFAULT_CONTEXT_LINES;
    private DiffPrinter printer;

    public DiffExplorer(List<String> fromLines, List<String> toLines, DiffInfo diffInfo, DiffOpts diffOpts) {
        this.fromLines = fromLines;
        this.diffInfo = diffInfo;
        this.diffOpts = diffOpts != null ? diffOpts : new DiffOpts();
        this.blocks = DiffHelper.diff(fromLines, toLines, this.diffOpts);
    }

    /**
     * @param contextLines unchanged lines to show around each change, -1 for the whole file
     */
    public void setContextLines(int contextLines) {
        if (contextLines != this.contextLines) {
            this.contextLines = contextLines;
            printer = null;
        }
    }

    public DiffPrinter getPrinter() {
        if (printer == null) {
            printer = new DiffPrinter(SectionView.makeSectionViews(blocks, contextLines, 0), diffInfo, diffOpts);
        }
        return printer;
    }

    /**
     * @return the changes as unified diff hunks (ignored changes left out)
     */
    public HunkList getHunkList() {
        List<Hunk> hunks = new ArrayList<Hunk>();
        for (SectionView.Block block : blocks) {
            if (block.isShownChange()) {
                int fromCount = block.getFromLines().size();
                int toCount = block.getToLines().size();
                // as in unified diffs, a side without lines names the line before the change
                int from = fromCount > 0 ? block.getFromStart() + 1 : block.getFromStart();
                int to = toCount > 0 ? block.getToStart() + 1 : block.getToStart();
                hunks.add(new Hunk(from, to, fromCount, toCount));
            }
        }
        return new HunkList(hunks, fromLines.size());
    }
}
