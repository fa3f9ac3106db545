package com.evbevex.fisheye.syntax;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * The regions found in a text (syntax highlighting and links), in the order they were added.
 */
public class RegionList
{
    /** by start, then the longer (outer) region first */
    private static final Comparator<Region> TEXT_ORDER = new Comparator<Region>()
    {
        public int compare(Region a, Region b)
        {
            if (a.getStart() != b.getStart())
            {
                return a.getStart() < b.getStart() ? -1 : 1;
            }
            return a.getEnd() == b.getEnd() ? 0 : (a.getEnd() > b.getEnd() ? -1 : 1);
        }
    };

    private final List<Region> regions = new ArrayList<Region>();

    public void add(Region region)
    {
        regions.add(region);
    }

    public int size()
    {
        return regions.size();
    }

    /**
     * @return a copy of the regions in the order added (safe to iterate while adding)
     */
    public List<Region> asList()
    {
        return new ArrayList<Region>(regions);
    }

    /**
     * Tells the visitor about every region in text order: each region starts after the regions that
     * enclose it and ends before them.
     */
    public void visitRegions(RegionListVisitor visitor) throws IOException
    {
        List<Region> sorted = asList();
        Collections.sort(sorted, TEXT_ORDER);
        Deque<Region> open = new ArrayDeque<Region>();
        visitor.start();
        for (Region region : sorted)
        {
            while (!open.isEmpty() && open.peek().getEnd() <= region.getStart())
            {
                visitor.regionEnd(open.pop());
            }
            visitor.regionStart(region);
            open.push(region);
        }
        while (!open.isEmpty())
        {
            visitor.regionEnd(open.pop());
        }
        visitor.end();
    }
}
