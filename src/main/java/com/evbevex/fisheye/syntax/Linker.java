/*
 * An ordered list of syntax definitions used to add link regions to text already split into
 * regions.
 */
package com.evbevex.fisheye.syntax;

import java.util.LinkedList;
import java.util.List;

public class Linker {
    public static final String FINDLINKS_KEY = "findlinks";
    /**
     * A single shared instance, so anything added to it is seen by every holder.
     */
    public static final Linker NO_OP = new Linker();
    private final List<SyntaxDefinition> mLinkers = new LinkedList<SyntaxDefinition>();

    public void addHighlighter(SyntaxDefinition h) {
        // Compared by identity, so the PASS_THRU definition is never stored.
        if (h == SyntaxDefinition.PASS_THRU) return;
        mLinkers.add(h);
    }

    public void addHighlighters(Linker other) {
        for (SyntaxDefinition sd : other.mLinkers) {
            addHighlighter(sd);
        }
    }

    /**
     * For each definition in turn, every region whose findlinks property is "true" is rescanned.
     * The input is cut at the region's end and starts at its start, and new regions go into the
     * same list.
     */
    public void insertLinks(CharSequence in, RegionList regions) {
        for (SyntaxDefinition syn : mLinkers) {
            for (Region region : regions.asList()) {
                String fl = region.getPropertyValue(FINDLINKS_KEY);
                if (fl != null && "true".equalsIgnoreCase(fl)) {
                    int off = region.getStart();
                    final InputState is = new InputState(in.subSequence(0, region.getEnd()));
                    is.resetOffset(off);
                    syn.generateRegions(is, regions);
                }
            }
        }
    }

    public boolean isEmpty() {
        return mLinkers.isEmpty();
    }
}
