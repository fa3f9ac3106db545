package com.evbevex.fisheye.util;

import com.evbevex.obfuscate.idbn9vw1p._Cu;

/**
 * The range of revision dates (milliseconds) under a directory, and optionally the id of its newest
 * revision, as stored in the repository cache: the earliest date, the latest date, then the
 * revision id if known.
 */
public class RevisionDateRange extends MinMaxLongRange
{
    private int maxRevId = -1;

    public RevisionDateRange()
    {
    }

    /**
     * Reads a range stored at the given offset of the cursor into this one.
     */
    public void readFromCursor(_Cu cu, int offset)
    {
        int off = offset;
        add(cu.longAt(off));
        off = cu.skipLong(off);
        add(cu.longAt(off));
        off = cu.skipLong(off);
        if (off < cu.length())
        {
            maxRevId = (int) cu.longAt(off);
        }
    }

    /**
     * @return whether both dates are known
     */
    public boolean hasMinMax()
    {
        return !isEmpty();
    }

    /**
     * @return whether the id of the newest revision is known
     */
    public boolean hasMaxRevisionInfo()
    {
        return maxRevId >= 0;
    }

    /**
     * @return the id of the newest revision, or -1 when unknown
     */
    public int getMaxRevId()
    {
        return maxRevId;
    }
}
