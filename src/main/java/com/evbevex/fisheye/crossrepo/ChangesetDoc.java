/*
 * Holds an immutable snapshot of a changeset's indexable data, built only through fromChangeSet.
 * The factory copies the scalar fields, extracts Perforce fixes only from a P4ChangeSet, replaces
 * null branches with an empty set and caps the path list. getWeight turns the snapshot's size into
 * an integer cost.
 */
package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ChangeSet;
import com.evbevex.fisheye.rep.ChangeSet;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class ChangesetDoc implements BatchableDoc
{
    public long getDate()
    {
        return date;
    }

    public String getId()
    {
        return id;
    }

    public String getRepName()
    {
        return repName;
    }

    public String getCrossRepoId()
    {
        return crossRepoId;
    }

    public String getComment()
    {
        return comment;
    }

    public String getAuthor()
    {
        return author;
    }

    @Nonnull
    public Set<String> getP4Fixes()
    {
        return p4Fixes;
    }

    @Nonnull
    public Set<String> getBranches()
    {
        return branches;
    }

    @Nonnull
    public Collection<Path> getPaths()
    {
        return paths;
    }

    private final long date;
    private final String id;

    private final String repName;
    private final String crossRepoId;
    private final String comment;
    private final String author;
    private final Set<String> p4Fixes;
    private final Set<String> branches;
    private final Collection<Path> paths;

    private ChangesetDoc(long date, String id, String repName, String crossRepoId, String comment, String author, Set<String> p4Fixes, Set<String> branches, Collection<Path> paths)
    {
        this.date = date;
        this.id = id;
        this.repName = repName;
        this.crossRepoId = crossRepoId;
        this.comment = comment;
        this.author = author;
        this.p4Fixes = p4Fixes;
        // Null branches become an empty set so getBranches keeps its @Nonnull contract and
        // getWeight can call size().
        this.branches = null == branches ? Collections.<String>emptySet() : branches;
        this.paths = paths;
    }

    @Nonnull
    private static Set<String> getP4Fixes(@Nonnull ChangeSet changeSet)
    {
        if (changeSet instanceof P4ChangeSet)
        {
            // Copied into an immutable set; every other changeset type gets an empty set of fixes.
            return ImmutableSet.copyOf(((P4ChangeSet) changeSet).getFixes());
        }
        return Collections.emptySet();
    }

    @Nonnull
    private static Collection<Path> getPaths(final ChangeSet changeSet)
    {
        ImmutableList.Builder<Path> builder = ImmutableList.builder();
        int count = 0;

        // Null paths are skipped without counting, and the count is raised before the limit test,
        // so at most CHANGESET_PATHS_LIMIT paths are kept. E.g. with a limit of 2 and paths a,
        // null, b, c, the result is [a, b], and c triggers the log and break.
        for (Path path : changeSet.getPaths())
        {
            if (path == null)
            {
                continue;
            } else if (++count > FishEyeSysProps.CHANGESET_PATHS_LIMIT)
            {
                Logs.APP_LOG.info("Changeset " + changeSet.getDisplayId() + ": indexed paths truncated at " + FishEyeSysProps.CHANGESET_PATHS_LIMIT);
                break;
            }
            builder.add(path);
        }

        return builder.build();
    }

    public static ChangesetDoc fromChangeSet(ChangeSet changeSet)
    {
        // Fails with NullPointerException before any getter is called.
        Preconditions.checkNotNull(changeSet);
        return new ChangesetDoc(changeSet.getDate(), changeSet.getId(), changeSet.getRepName(), changeSet.getCrossRepoId(), changeSet.getComment(), changeSet.getAuthor(), getP4Fixes(changeSet), changeSet.getBranches(), getPaths(changeSet));
    }

    public int getWeight()
    {
        // Adds one unit per 100 characters of author, comment, cross-repo id and id (null counts
        // as 0), a third per branch and one per path, then truncates. E.g. lengths 10+180+0+10=200
        // give 2.0, 3 branches give 1.0 and 4 paths give 4, so the weight is 7.
        return (int) ((StringUtils.length(author) + StringUtils.length(comment) + StringUtils.length(crossRepoId) + StringUtils.length(id)) / 100.0
                + getBranches().size() / 3.0 + getPaths().size());
    }
}
