/*
 * Holds one parsed commit: author and committer details, subject, body, parents, one list of
 * changed paths per parent, and diff info keyed by target path. Pathset i goes with
 * parents.get(i). The parser adds paths to the current set and calls newPathset when a commit
 * header repeats. addEmptyPathSet and addEmptyParents fill gaps so that hasAllPathSets holds,
 * which getChangedPaths and getChangePathsByParent require; otherwise they throw. addDiffInfo
 * fills missing blob hashes from pathset 0.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsCommitDetails;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GitCommitDetails extends DvcsCommitDetails
{
    private String committer;
    private String subject;
    private String body;
    private String email;
    private String committerEmail;

    /* Collection of paths for each parent, 0 is the "normal" paths for non-merge commits. */
    private int currentPathsetIndex;
    /**
     * Starts with one empty set, so addPath and getPaths work for ordinary commits before any
     * newPathset call.
     */
    private List<List<GitChangePath>> pathSets = new ArrayList<List<GitChangePath>>(2);

    /**
     * A multimap, so one path can have several diffs; get on an unknown path returns an empty
     * collection, not null.
     */
    protected Multimap<String, GitDiffInfo> diffInfoMap = ArrayListMultimap.create();

    public GitCommitDetails(String branch, String commitHash)
    {
        setCommitHash(commitHash);
        setBranch(branch);
        currentPathsetIndex = 0;
        pathSets.add(new ArrayList<GitChangePath>()); // start with an empty pathset
    }

    public void addParentCommit(String parent)
    {
        super.getParents().add(parent);
    }

    public void setCommitter(String committer)
    {
        this.committer = committer;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void addBodyLine(String line)
    {
        // Lines are joined with "\n". The first line is kept as given, even when it is empty.
        if (body == null)
        {
            body = line;
        }
        else
        {
            body += "\n" + line;
        }
    }

    public void addPath(GitChangePath changePath)
    {
        pathSets.get(currentPathsetIndex).add(changePath);
    }

    /**
     * Gets the collection of paths for the trunk (first/non-merge paths)
     *
     * @return collection of paths for this commit
     */
    public Collection<GitChangePath> getPaths()
    {
        if (pathSets.isEmpty())
        {
            return Collections.emptyList();
        }
        else
        {
            return pathSets.get(0);
        }
    }

    public Collection<GitChangePath> getChangedPaths(String parentCommit)
    {
        if (!hasAllPathSets())
        {
            throw new IllegalStateException("Getting changes by parent " + parentCommit + " of commit " + commitHash + " but some path sets are missing");
        }
        int parentIndex = parents.indexOf(parentCommit);
        // Returns empty when the parent is unknown. Because hasAllPathSets holds at this point, a
        // found index always has a matching set.
        if (parentIndex != -1 && parentIndex <= pathSets.size() - 1)
        {
            return pathSets.get(parentIndex);
        }
        return Collections.emptyList();
    }

    public String getBody()
    {
        return body;
    }

    public String getSubject()
    {
        return subject;
    }

    /**
     * Returns the (possibly empty) {@link Collection} of diffs for the given path
     *
     * @param path the path to find diffs for
     * @return the {@code List} of diffs for the given path.
     */
    public Collection<GitDiffInfo> getDiffInfo(String path)
    {
        return diffInfoMap.get(path);
    }

    /**
     * Returns a Map of Changes by parent commit for the given path.
     */
    public Map<String, GitChangePath> getChangePathsByParent(final String path)
    {
        if (!hasAllPathSets())
        {
            throw new IllegalStateException("Getting changes by parent but some path sets are missing");
        }
        final Map<String, GitChangePath> result = new HashMap<String, GitChangePath>();
        for (int i = 0; i < pathSets.size(); i++)
        {
            final List<GitChangePath> pathSet = pathSets.get(i);
            // Relies on hasAllPathSets so that each set has a parent. If a path appears twice in
            // one set, the later entry wins.
            final String parent = parents.get(i);
            for (final GitChangePath changePath : pathSet)
            {
                if (changePath.getPath().equals(path))
                {
                    result.put(parent, changePath);
                }
            }
        }
        return result;
    }

    public void addDiffInfo(GitDiffInfo diffInfo)
    {
        diffInfoMap.put(diffInfo.getToPath(), diffInfo);

        // Fills in hashes only when the diff has no source hash. A deleted file's target is
        // /dev/null, so its source path is matched instead. If no path matches, both hashes stay
        // null.
        if (diffInfo.getFromContentHash() == null)
        {
            final String path;
            if (!"/dev/null".equals(diffInfo.getToPath()))
            {
                path = diffInfo.getToPath();
            }
            else
            {
                path = diffInfo.getFromPath();
            }
            for (GitChangePath changePath : pathSets.get(0)) // use non-merge pathset
            {
                if (changePath.getPath().equals(path))
                {
                    diffInfo.setFromContentHash(changePath.getSrcHash());
                    diffInfo.setToContentHash(changePath.getDestHash());
                    return;
                }
            }
        }
    }

    public Multimap<String, GitDiffInfo> getDiffInfoMap()
    {
        return diffInfoMap;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setCommitterEmail(String committerEmail)
    {
        this.committerEmail = committerEmail;
    }

    public String getEmail()
    {
        return email;
    }

    public String getCommitter()
    {
        return committer;
    }


    @Override
    public String toString()
    {
        return "GitCommitDetails{" + getCommitHash() + '}';
    }


    public void newPathset()
    {
        // Moves to the new last set, so later addPath calls go there.
        currentPathsetIndex++;
        pathSets.add(new ArrayList<GitChangePath>());
    }

    public boolean hasAllPathSets()
    {
        // A root commit has 0 parents and 1 set, so this is false and the per-parent lookups
        // throw.
        return parents.size() == pathSets.size();
    }

    public void addEmptyPathSet(String parentHash)
    {
        // add empty pathset at the index locations of the given parent
        int parentIndex = parents.indexOf(parentHash);
        if (parentIndex != -1)
        {
            // Inserts at the parent's index and shifts later sets up; currentPathsetIndex does not
            // change. Example: with parents [a, b] and sets [S0], adding for a gives [empty, S0],
            // so S0 now goes with b.
            pathSets.add(parentIndex, new ArrayList<GitChangePath>());
        }
    }

    public void addEmptyParents()
    {
        // Adds sets through newPathset until the counts match; when there are more sets than
        // parents, numMissing is negative and nothing is added.
        int numMissing = parents.size() - pathSets.size();
        for (int i = 0; i < numMissing; i++)
        {
            newPathset();
        }
    }
}
