/*
 * Collects one Mercurial commit as the change parser reads it: commit-level fields such as rev,
 * tags, multi-line description, parents and date, plus a list of HgDiffInfo entries, one per file.
 * addPath appends a new entry and makes it current. Every file-level setter after it writes to
 * that current entry, so addPath must have been called first. The merge helpers then sort entries
 * by the merge parent each one recorded.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.client.DvcsCommitDetails;
import com.atlassian.fisheye.git.client.GitDiffInfo;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HgCommitDetails extends DvcsCommitDetails
{

    private int rev;

    private String[] tags;

    /**
     * Starts empty; if addDescriptionLine runs before setDescription, the result begins with a
     * newline.
     */
    private String description = "";

    private List<HgDiffInfo> diffInfoList;

    private HgDiffInfo currentDiff;

    private long adjustedDate;

    public HgCommitDetails(String commitHash)
    {
        diffInfoList = new ArrayList<HgDiffInfo>();
        this.commitHash = commitHash;
    }

    public HgCommitDetails()
    {
        diffInfoList = new ArrayList<HgDiffInfo>();
    }

    public void setRev(int rev)
    {
        this.rev = rev;
    }

    public void setParents(String[] strings)
    {
        // Arrays.asList gives a fixed-size list backed by the given array.
        parents = Arrays.asList(strings);
    }

    public void setDate(long date)
    {
        // Expects milliseconds; the parser multiplies seconds by 1000 before calling this.
        this.date = new Date(date);
    }

    public void setTags(String tags)
    {
        // A null or empty string leaves tags null; otherwise it splits on single spaces, so "tip
        // v1" gives two tags.
        if (!StringUtil.nullOrEmpty(tags))
        {
            this.tags = tags.split(" ");
        }
    }

    public String[] getTags()
    {
        // Replaces null with an empty array on first read, so callers always get an array.
        if (tags == null)
            tags = new String[0];
        return tags;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void addDescriptionLine(String line)
    {
        // For example setDescription("a") then addDescriptionLine("b") gives "a\nb".
        this.description += "\n" + line;
    }

    public String getDescription()
    {
        return description;
    }

    public int getRev()
    {
        return rev;
    }

    public List<HgDiffInfo> getDiffInfoList()
    {
        return diffInfoList;
    }

    public void addDiff(HgDiffInfo diffInfo)
    {
        diffInfoList.add(diffInfo);
    }

    public void addPath(String path)
    {
        currentDiff = new HgDiffInfo(path);
        // The entry starts with this commit's hash; a later FR: line replaces it through
        // setMergedFileRevision.
        currentDiff.setCommit(getCommitHash());
        diffInfoList.add(currentDiff);
    }

    public String getCurrentPath()
    {
        // Throws NullPointerException if addPath has not yet been called.
        return currentDiff.getToPath();
    }

    public void setFileType(String fileType)
    {
        currentDiff.setFileAction(fileType);
    }

    public void setBinary(boolean binary)
    {
        currentDiff.setBinary(binary);
    }

    public void setFileSize(int bytes)
    {
        currentDiff.setFileSize(bytes);
    }

    public void addFileParent(HgDiffInfo.FileParent parent)
    {
        currentDiff.addFileParent(parent);
    }

    public void addGitDiffInfo(GitDiffInfo diffInfo)
    {
        currentDiff.setGitDiffInfo(diffInfo);
    }


    public String toString()
    {
        // Shows the first 12 hash characters, so it needs a hash of at least that length.
        return rev + ":" + commitHash.substring(0, 12);
    }

    public void setMergedFileRevision(String revision)
    {
        currentDiff.setCommit(revision);
    }

    public void setMergeParent(String mergeParent)
    {
        currentDiff.setMergeParent(mergeParent);
    }

    public List<HgDiffInfo> getFilesAddedInMerge()
    {
        List<HgDiffInfo> addedFiles = new ArrayList<HgDiffInfo>();
        for (HgDiffInfo e : diffInfoList)
        {
            // Keeps merge entries whose recorded merge parent is not the first commit parent.
            if (e.isMerge() && !isMergeFromFirstParent(e))
                addedFiles.add(e);
        }
        return addedFiles;
    }

    /**
     * HG merge commits have HG file info records for each of the 2 parents of the commit.  This method returns
     * true if this given HgDiffInfo is for the first parent.
     */
    public boolean isMergeFromFirstParent(HgDiffInfo hgDiffInfo)
    {
        // Needs parents to be set and non-empty; the comparison is exact string equality.
        return parents.get(0).equals(hgDiffInfo.getMergeParent());
    }


    public void setMergeReplaceCommit(String mergeReplaceCommit)
    {
        currentDiff.setMergeReplaceCommit(mergeReplaceCommit);
    }

    public boolean isOnlyMerges()
    {
        // Also returns true when the commit has no file entries.
        for (HgDiffInfo e : diffInfoList)
        {
            if (!e.isMerge())
                return false;
        }
        return true;
    }

    public void setAdjustedDate(long adjustedDate)
    {
        this.adjustedDate = adjustedDate;
    }

    public long getAdjustedDate()
    {
        return adjustedDate;
    }
}
