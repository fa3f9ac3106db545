/*
 * Holds one file's change between a commit and one parent, as GitDiffParser fills it from a "git
 * diff" header and hunks. It stores the from and to paths, file mode, blob hashes, binary flag,
 * similarity fraction and copy or rename flags. The inherited hunk list supplies the added and
 * removed line counts.
 */
package com.atlassian.fisheye.git.client;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

import java.util.List;

public class GitDiffInfo extends CommonChangeInfo
{
    private String toPath;
    private String parentChangesetId;
    private String fileMode;
    private String fromContentHash;
    private String toContentHash;
    private boolean binary;
    /**
     * A fraction from 0 to 1 set by the parser from the similarity index; it stays 0 when no such
     * line was seen.
     */
    private double similarityValue;
    private String fromPath;
    private boolean isCopy;
    private boolean isMove;

    public GitDiffInfo(String fromPath, String toPath)
    {
        this.fromPath = fromPath;
        this.toPath = toPath;
    }

    public void setFileMode(String fileMode)
    {
        // Trimming matters because the mode taken from an index line has a leading space: "
        // 100644" becomes "100644".
        this.fileMode = fileMode.trim();
    }

    public void setFromContentHash(String fromHash)
    {
        this.fromContentHash = fromHash;
    }

    public void setToContentHash(String toHash)
    {
        this.toContentHash = toHash;
    }

    public void setParentChangesetId(String csid)
    {
        this.parentChangesetId = csid;
    }

    public String getParentChangesetId()
    {
        return parentChangesetId;
    }

    @Override
    public int getNumAdded()
    {
        // Sums the new-side count of every hunk. Example: hunks "-1,3 +1,5" and "-10,2 +12,4" give
        // 5 + 4 = 9. With no hunk list the result is 0.
        int added = 0;
        List<Hunk> hunks = getHunks();
        if (hunks != null)
        {
            for (Hunk hunk : hunks)
            {
                added += hunk.getToCount();
            }
        }
        return added;
    }

    @Override
    public int getNumRemoved()
    {
        // Same summation over the old-side count of each hunk; a null hunk list gives 0.
        int added = 0;
        List<Hunk> hunks = getHunks();
        if (hunks != null)
        {
            for (Hunk hunk : hunks)
            {
                added += hunk.getFromCount();
            }
        }
        return added;
    }

    public String getToPath()
    {
        return toPath;
    }

    @Override
    public String toString()
    {
        return "GitChange - " + toPath + "(" + toContentHash + ")";
    }

    @Override
    public String toStringChild()
    {
        return toString();
    }

    public void setBinary(boolean binary)
    {
        this.binary = binary;
    }

    public boolean isBinary()
    {
        return binary;
    }

    public void setSimilarityValue(double similarityValue)
    {
        this.similarityValue = similarityValue;
    }

    /**
     * Only the copy flag is stored. The given path is compared with the header's from path and a
     * mismatch is just logged, so getFromPath keeps the header's value.
     */
    public void setCopyFromPath(String copyFrom)
    {
        isCopy = true;
        if (!copyFrom.equals(fromPath))
        {
            Logs.APP_LOG.debug("Copy from path does not match diff from path");
        }
    }

    /**
     * Only the move flag is stored; as with copies, a differing rename source is logged and
     * fromPath is kept.
     */
    public void setRenameFromPath(String renameFrom)
    {
        isMove = true;
        if (!renameFrom.equals(fromPath))
        {
            Logs.APP_LOG.debug("renameFrom path does not match diff from path");
        }
    }

    public boolean isCopy()
    {
        return isCopy;
    }

    public boolean isMove()
    {
        return isMove;
    }

    public String getFromContentHash()
    {
        return fromContentHash;
    }

    public String getToContentHash()
    {
        return toContentHash;
    }

    public double getSimilarityValue()
    {
        return similarityValue;
    }

    public String getFromPath()
    {
        return fromPath;
    }
}
