/*
 * Resolves revision strings against one Subversion file's history and picks its main branch. The
 * inherited multimap keys file revisions by revision number. A numeric string resolves to itself
 * when present, otherwise to the nearest earlier revision whose path shares the container given by
 * the path matcher. Anything still unresolved is matched against tags, then branches, then HEAD.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public class Svn2FileHistory extends SortedMapFileHistory
{
    /**
     * Maps paths to container ids; two revisions count as the same line only when their container
     * ids are equal.
     */
    private final SvnLogicalPathMatcher matcher;

    public Svn2FileHistory(SvnLogicalPathMatcher matcher, Path physicalPath, TreeMultimap<Long, FileRevision> history)
    {
        super(physicalPath, history);
        this.matcher = matcher;
    }

    /**
     * E.g. with revisions 5, 8 and 12, input "12" returns "12", while input "10" returns "8" if
     * one of its file revisions shares the path's container, else tries 5. A non-numeric string,
     * or a number with no earlier match, falls through to the tag and branch search; null means
     * nothing matched.
     */
    @Override
    public String resolveRevisionFromString(Path path, String revisionString) throws DbException
    {
        // if it looks like a number, then it is a number.
        try
        {
            Long rev = Long.valueOf(revisionString);
            if (getRevisionMap().containsKey(rev))
            {
                return revisionString;
            }
            else
            {
                // look for an earlier revision in the same container
                final String containerId = matcher.getContainerId(path);
                final SortedMap<Long, Collection<FileRevision>> headMap = getRevisionMap().asMap().headMap(rev);
                // loop in reverse order - the highest earlier revision from the same container wins.
                final List<Long> keys = new ArrayList<Long>(headMap.keySet());
                for (int i = keys.size() - 1; i >= 0; i--)
                {
                    final Long key = keys.get(i);
                    for (FileRevision blob : headMap.get(key))
                    {
                        if (matcher.getContainerId(blob.getPath()).equals(containerId))
                        {
                            return key.toString();
                        }
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            // maybe a tag/branch
        }
        

        // A tag match returns at once in iteration order. Among branch matches the greatest date
        // wins, and ties keep the one found first. HEAD is resolved only when no branch matched.
        FileRevision br = null;
        for (FileRevision info : getRevisions())
        {
            if (info.getTags().contains(revisionString))
            {
                return info.getRevision();
            }
            else if (info.getBranch().equals(revisionString))
            {
                // multiple matches - choose the latest
                if (br == null)
                    br = info;
                else if (info.getDate() > br.getDate())
                    br = info;
            }
        }

        if (br != null)
        {
            return br.getRevision();
        }
        else if ("HEAD".equals(revisionString))
        {
            return getHead();
        }
        return null;
    }

    /**
     * Prefers "trunk"; otherwise the last trunk-like branch found.
     * @return default best trunk.
     */
    @Override
    public String getMainBranch()
    {
        // The LinkedHashSet keeps first-seen order, so the last element is the last newly found
        // trunk-like branch; e.g. branches seen as a, b, a give b.
        Set<String> trunks = new LinkedHashSet<String>();

        for (FileRevision revision : getRevisions())
        {
            if (revision.isTrunkLike())
            {
                if (revision.getBranch().equals("trunk"))
                {
                    return "trunk";
                }
                trunks.add(revision.getBranch());
            }
        }
        // Without any trunk-like revisions the result falls back to "trunk".
        if (trunks.isEmpty())
            return "trunk";
        if (trunks.size() == 1)
            return trunks.iterator().next();
        if (trunks.contains("trunk"))
            return "trunk";

        List<String> orderedTrunks = new ArrayList<String>(trunks);

        return orderedTrunks.get(orderedTrunks.size() - 1);
    }
}
