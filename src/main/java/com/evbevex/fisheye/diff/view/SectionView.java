package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section of a diff with its lines: a list of blocks, each either lines that are the same on both
 * sides or a change (old lines replaced by new ones), from which the rows (line pairs) are made.
 */
public class SectionView {

    /**
     * A run of lines: unchanged lines (the from and to lines are equal) or a change. A change that
     * the diff options ignore (e.g. only blank lines) is shown as context.
     */
    public static class Block {
        private final boolean change;
        private final boolean ignored;
        private final int fromStart;
        private final List<String> fromLines;
        private final int toStart;
        private final List<String> toLines;

        public Block(boolean change, boolean ignored, int fromStart, List<String> fromLines, int toStart, List<String> toLines) {
            this.change = change;
            this.ignored = ignored;
            this.fromStart = fromStart;
            this.fromLines = fromLines;
            this.toStart = toStart;
            this.toLines = toLines;
        }

        /** @return whether this is a change that is shown as one (not ignored) */
        public boolean isShownChange() {
            return change && !ignored;
        }

        public int getFromStart() {
            return fromStart;
        }

        public List<String> getFromLines() {
            return fromLines;
        }

        public int getToStart() {
            return toStart;
        }

        public List<String> getToLines() {
            return toLines;
        }

        /** the part of unchanged lines [start, end) */
        Block sub(int start, int end) {
            return new Block(false, false, fromStart + start, fromLines.subList(start, end), toStart + start, toLines.subList(start, end));
        }
    }

    private final Section section;
    private final List<Block> blocks;

    public SectionView(Section section, List<Block> blocks) {
        this.section = section;
        this.blocks = blocks;
    }

    public Section getSection() {
        return section;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    /**
     * The rows of this section. Unified, a change shows its old lines and then its new lines; side
     * by side, each old line stands beside the new line that replaced it.
     */
    public List<LinePair> getLinePairs(boolean sideBySide) {
        List<LinePair> pairs = new ArrayList<LinePair>();
        int fromNext = section.getFromStart();
        int toNext = section.getToStart();
        for (Block block : blocks) {
            int nFrom = block.fromLines.size();
            int nTo = block.toLines.size();
            if (!block.isShownChange()) {
                for (int i = 0; i < Math.max(nFrom, nTo); i++) {
                    LinePair.Line from = i < nFrom ? new LinePair.Line(block.fromStart + i, block.fromLines.get(i)) : null;
                    LinePair.Line to = i < nTo ? new LinePair.Line(block.toStart + i, block.toLines.get(i)) : null;
                    pairs.add(pair(from, to, LinePair.Type.CONTEXT, pairs.isEmpty(), fromNext, toNext));
                    fromNext += from != null ? 1 : 0;
                    toNext += to != null ? 1 : 0;
                }
            } else if (sideBySide) {
                for (int i = 0; i < Math.max(nFrom, nTo); i++) {
                    LinePair.Line from = i < nFrom ? new LinePair.Line(block.fromStart + i, block.fromLines.get(i)) : null;
                    LinePair.Line to = i < nTo ? new LinePair.Line(block.toStart + i, block.toLines.get(i)) : null;
                    LinePair.Type type = from == null ? LinePair.Type.ADDED : to == null ? LinePair.Type.REMOVED : LinePair.Type.CHANGED;
                    pairs.add(pair(from, to, type, pairs.isEmpty(), fromNext, toNext));
                    fromNext += from != null ? 1 : 0;
                    toNext += to != null ? 1 : 0;
                }
            } else {
                for (int i = 0; i < nFrom; i++) {
                    pairs.add(pair(new LinePair.Line(block.fromStart + i, block.fromLines.get(i)), null,
                            LinePair.Type.REMOVED, pairs.isEmpty(), fromNext, toNext));
                    fromNext++;
                }
                for (int i = 0; i < nTo; i++) {
                    pairs.add(pair(null, new LinePair.Line(block.toStart + i, block.toLines.get(i)),
                            LinePair.Type.ADDED, pairs.isEmpty(), fromNext, toNext));
                    toNext++;
                }
            }
        }
        return pairs;
    }

    private LinePair pair(LinePair.Line from, LinePair.Line to, LinePair.Type type, boolean first, int fromNext, int toNext) {
        return new LinePair(from, to, type, section, first,
                from != null ? from.getLineNumber() : fromNext - 1,
                to != null ? to.getLineNumber() : toNext - 1);
    }

    /**
     * Splits a run of blocks into sections: each change with up to context unchanged lines before
     * and after it, changes closer than that sharing a section. With a negative context the whole
     * run is one section (none when it has no lines).
     *
     * @param blocks        consecutive blocks
     * @param context       unchanged lines to show around each change, or -1 for all
     * @param previousFromEnd the 0-based from line where the previous section (or the file) ended;
     *                        a section starting after it has skipped lines before it
     */
    public static List<SectionView> makeSectionViews(List<Block> blocks, int context, int previousFromEnd) {
        List<SectionView> views = new ArrayList<SectionView>();
        if (blocks.isEmpty()) {
            return views;
        }
        if (context < 0) {
            views.add(makeView(blocks, previousFromEnd));
            return views;
        }
        List<Block> current = new ArrayList<Block>();
        boolean currentHasChange = false;
        int fromEnd = previousFromEnd;
        for (int b = 0; b < blocks.size(); b++) {
            Block block = blocks.get(b);
            if (block.isShownChange()) {
                current.add(block);
                currentHasChange = true;
                continue;
            }
            if (block.change) {
                // an ignored change: kept whole inside a section, dropped outside one
                if (!current.isEmpty()) {
                    current.add(block);
                }
                continue;
            }
            int n = block.fromLines.size();
            boolean hasAfter = hasShownChange(blocks, b + 1);
            if (currentHasChange) {
                if (hasAfter && n <= 2 * context) {
                    current.add(block);
                    continue;
                }
                current.add(block.sub(0, Math.min(context, n)));
                SectionView view = makeView(current, fromEnd);
                fromEnd = view.section.getFromStart() + view.section.getFromLength();
                views.add(view);
                currentHasChange = false;
            }
            current = new ArrayList<Block>();
            if (hasAfter) {
                current.add(block.sub(Math.max(0, n - context), n));
            }
        }
        if (currentHasChange) {
            views.add(makeView(current, fromEnd));
        }
        return views;
    }

    private static boolean hasShownChange(List<Block> blocks, int from) {
        for (int i = from; i < blocks.size(); i++) {
            if (blocks.get(i).isShownChange()) {
                return true;
            }
        }
        return false;
    }

    private static SectionView makeView(List<Block> blocks, int previousFromEnd) {
        Block first = blocks.get(0);
        int fromLength = 0;
        int toLength = 0;
        for (Block block : blocks) {
            fromLength += block.fromLines.size();
            toLength += block.toLines.size();
        }
        Section section = new Section(first.fromStart, fromLength, first.toStart, toLength, first.fromStart > previousFromEnd);
        return new SectionView(section, Collections.unmodifiableList(new ArrayList<Block>(blocks)));
    }
}
