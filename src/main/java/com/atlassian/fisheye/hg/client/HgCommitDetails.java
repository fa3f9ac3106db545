/*
 * Collects one changeset's data as hg output is parsed: revision number, tags, a multi-line
 * description and a list of per-file diff entries. addPath starts a new file entry and makes it
 * current; the per-file setters after it (type, binary, size, parents, merge data) all write to
 * that current entry. Merge queries then check the collected entries against the changeset's first
 * parent.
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

    private String description = "";

    /**
     * Every file entry in order of addition; addPath and addDiff both append here.
     */
    private List<HgDiffInfo> diffInfoList = new ArrayList<HgDiffInfo>();

    /**
     * Most recent entry created by addPath; per-file setters need a prior addPath, or they throw
     * NullPointerException.
     */
    private HgDiffInfo currentDiff;

    /**
     * Held apart from the date set by setDate and only stored and returned here.
     */
    private long adjustedDate;

    public HgCommitDetails(String commitHash)
    {
        this.commitHash = commitHash;
    }

    public HgCommitDetails()
    {
    }

    public void setRev(int rev)
    {
        this.rev = rev;
    }

    public void setParents(String[] strings)
    {
        // Arrays.asList gives a fixed-size list backed by the passed array.
        this.parents = Arrays.asList(strings);
    }

    public void setDate(long date)
    {
        this.date = new Date(date);
    }


    /**
     * Splits on single spaces, e.g. "tip v1.0" becomes ["tip", "v1.0"]; null or empty input leaves
     * tags unset.
     */
    public void setTags(String tags)
    {
        if (!StringUtil.nullOrEmpty(tags))
        {
            this.tags = tags.split(" ");
        }
    }

    public String[] getTags()
    {
        // Unset tags are reported as an empty array, never null.
        if (tags == null)
        {
            tags = new String[0];
        }
        return tags;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }


    public void addDescriptionLine(String line)
    {
        // Joins with a newline in front of the new line: setDescription("a") then
        // addDescriptionLine("b") gives "a\nb".
        description = description + '\n' + line;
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

    /**
     * Appends without changing currentDiff, so later per-file setters still target the last
     * addPath entry.
     */
    public void addDiff(HgDiffInfo diffInfo)
    {
        diffInfoList.add(diffInfo);
    }

    public void addPath(String path)
    {
        // New entries take this changeset's hash as their commit; setMergedFileRevision may later
        // replace it.
        currentDiff = new HgDiffInfo(path);
        currentDiff.setCommit(getCommitHash());
        diffInfoList.add(currentDiff);
    }

    public String getCurrentPath()
    {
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

    public void setFileSize(long bytes)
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


    @Override
    public String toString()
    {
        // Short form such as "42:1a2b3c4d5e6f"; the hash must be at least 12 characters.
        return rev + ":" + commitHash.substring(0, 12);
    }

    public void setMergedFileRevision(String commit)
    {
        currentDiff.setCommit(commit);
    }

    public void setMergeParent(String mergeParent)
    {
        currentDiff.setMergeParent(mergeParent);
    }

    /**
     * look at all files in changeset
     * if file has a merge parent and the merge parent is not the first parent of the changeset its added to the list
     *
     * @return list of file diffinfos that were merged from a second parent AKA added files
     */
    public List<HgDiffInfo> getFilesAddedInMerge()
    {
        List<HgDiffInfo> addedFiles = new ArrayList<HgDiffInfo>();
        for (HgDiffInfo e : diffInfoList)
        {
            if (e.isMerge() && !isMergeFromFirstParent(e))
            {
                addedFiles.add(e);
            }
        }
        return addedFiles;
    }

    public boolean isMergeFromFirstParent(HgDiffInfo hgDiffInfo)
    {
        // Requires at least one parent; compares the first parent with the file's merge parent
        // string.
        return parents.get(0).equals(hgDiffInfo.getMergeParent());
    }

    public void setMergeReplaceCommit(String mergeReplaceCommit)
    {
        currentDiff.setMergeReplaceCommit(mergeReplaceCommit);
    }

    /**
     * looks at diffinfo to see if everything is a merged file
     */
    public boolean isOnlyMerges()
    {
        // An empty entry list returns true.
        for(HgDiffInfo e : diffInfoList)
        {
            if(!e.isMerge())
            {
                return false;
            }
        }
        return true;
    }

    public void setAdjustedDate(long adjustedDate)
    {
        this.adjustedDate = adjustedDate;
    }

    public long getAdjustedDate()
    {
        return this.adjustedDate;
    }
}
