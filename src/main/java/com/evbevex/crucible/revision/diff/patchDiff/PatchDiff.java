package com.evbevex.crucible.revision.diff.patchDiff;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.diff.unified.UnifiedDiffException;
import com.evbevex.crucible.revision.diff.unified.UnifiedDiffListener;
import com.evbevex.crucible.revision.diff.unified.UnifiedDiffParser;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.view.SectionView;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The diff an uploaded patch holds for one of its files, read from the patch file. The "to" side
 * of a patch file is its diff; the "from" side is shown as the old lines the patch holds, unchanged.
 */
public class PatchDiff {
    private final Patch patch;
    private final PatchRevision patchRevision;
    /** the hunks of the file's diff, each as its blocks; null until read */
    private List<List<SectionView.Block>> hunks;

    /**
     * @param syntaxDefinition the file's syntax; the lines are kept as plain text, highlighting is
     *                         left to the page
     */
    public PatchDiff(CrucibleRevision crucibleRevision, Patch patch, SyntaxDefinition syntaxDefinition) {
        this.patch = patch;
        this.patchRevision = PatchRevision.fromCrucibleRevision(crucibleRevision);
    }

    /**
     * @param context unchanged lines to show around each change, -1 for each hunk whole
     */
    public List<PatchSectionView> getSectionViews(int context) throws PatchException {
        List<PatchSectionView> views = new ArrayList<PatchSectionView>();
        int fromEnd = 0;
        for (List<SectionView.Block> hunk : getHunks()) {
            for (SectionView view : SectionView.makeSectionViews(hunk, context, fromEnd)) {
                views.add(new PatchSectionView(view.getSection(), view.getBlocks()));
                fromEnd = view.getSection().getFromStart() + view.getSection().getFromLength();
            }
        }
        return views;
    }

    /**
     * @return the lines the patch adds and removes for this file (none on the from side)
     */
    public Pair<Integer, Integer> getLinesAddedRemoved() throws PatchException {
        int added = 0;
        int removed = 0;
        for (List<SectionView.Block> hunk : getHunks()) {
            for (SectionView.Block block : hunk) {
                if (block.isShownChange()) {
                    added += block.getToLines().size();
                    removed += block.getFromLines().size();
                }
            }
        }
        return Pair.newInstance(added, removed);
    }

    private List<List<SectionView.Block>> getHunks() throws PatchException {
        if (hunks == null) {
            if (patch == null) {
                throw new PatchException("No patch found for revision " + patchRevision);
            }
            String charset = patch.getUploadItem().getCharset() == null ? "UTF-8" : patch.getUploadItem().getCharset();
            ReaderLineReader reader = null;
            try {
                reader = new ReaderLineReader(LineReader.Mode.MODE_MIXED, new BufferedReader(
                        new InputStreamReader(new FileInputStream(patch.getUploadItem().getItemFile()), charset)));
                HunkCollector collector = new HunkCollector();
                new UnifiedDiffParser().processRevision(reader, collector, patchRevision.driIndex);
                collector.endHunk();
                hunks = collector.hunks;
            } catch (IOException e) {
                throw new PatchException("Could not read patch: " + e.getMessage(), e);
            } catch (UnifiedDiffException e) {
                throw new PatchException("Could not parse patch: " + e.getMessage(), e);
            } finally {
                IOHelper.close(reader);
            }
        }
        return hunks;
    }

    /**
     * Collects the lines of each hunk of the file into blocks.
     */
    private class HunkCollector implements UnifiedDiffListener {
        private final List<List<SectionView.Block>> hunks = new ArrayList<List<SectionView.Block>>();
        private List<SectionView.Block> blocks;
        private int fromLine;
        private int toLine;
        private boolean inChange;
        private List<String> fromLines = new ArrayList<String>();
        private List<String> toLines = new ArrayList<String>();

        public void fromFile(Path path) {
        }

        public void fromTimeStamp(String revision) {
        }

        public void toFile(Path path) {
        }

        public void toTimeStamp(String revision) {
        }

        public void section(int fromLine, int numFromLines, int toLine, int numToLines) {
            endHunk();
            blocks = new ArrayList<SectionView.Block>();
            // 0-based starts; a side without lines names the line before the change
            this.fromLine = numFromLines > 0 ? fromLine - 1 : fromLine;
            this.toLine = numToLines > 0 ? toLine - 1 : toLine;
        }

        public void contextLine(String line) {
            if (inChange) {
                endBlock();
            }
            fromLines.add(line + "\n");
            toLines.add(line + "\n");
        }

        public void addLine(String line) {
            if (!inChange) {
                endBlock();
                inChange = true;
            }
            toLines.add(line + "\n");
        }

        public void removeLine(String line) {
            if (!inChange) {
                endBlock();
                inChange = true;
            }
            fromLines.add(line + "\n");
        }

        private void endBlock() {
            if (blocks != null && (!fromLines.isEmpty() || !toLines.isEmpty())) {
                if (patchRevision.isFrom) {
                    // the old side: its lines, unchanged
                    blocks.add(new SectionView.Block(false, false, fromLine, fromLines, fromLine, fromLines));
                } else {
                    blocks.add(new SectionView.Block(inChange, false, fromLine, fromLines, toLine, toLines));
                }
                fromLine += fromLines.size();
                toLine += toLines.size();
            }
            fromLines = new ArrayList<String>();
            toLines = new ArrayList<String>();
            inChange = false;
        }

        void endHunk() {
            endBlock();
            if (blocks != null) {
                hunks.add(blocks);
                blocks = null;
            }
        }
    }
}
