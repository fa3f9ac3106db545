package com.evbevex.crucible.revision.diff.patchDiff;

import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.SectionView;

import java.util.List;

/**
 * A section of an uploaded patch, with the old lines it expects and the new lines it gives.
 */
public class PatchSectionView extends SectionView {

    public PatchSectionView(Section section, List<Block> blocks) {
        super(section, blocks);
    }

    /**
     * @param lineNumber 0-based line of the old file
     * @return that line as the patch has it (with a line terminator), or null when the section
     *         does not hold it
     */
    public CharSequence getFromLine(int lineNumber) {
        for (Block block : getBlocks()) {
            int i = lineNumber - block.getFromStart();
            if (i >= 0 && i < block.getFromLines().size()) {
                return block.getFromLines().get(i);
            }
        }
        return null;
    }

    /**
     * @return the new lines of the section, one after the other with their line terminators
     */
    public CharSequence getToLines() {
        StringBuilder sb = new StringBuilder();
        for (Block block : getBlocks()) {
            for (String line : block.getToLines()) {
                sb.append(line);
            }
        }
        return sb;
    }
}
