/*
 * Holds the settings for a recent-changes search: a base path, date bounds, a result limit, a
 * direction, optional changeset bounds with inclusive flags, sets of committers and paths, and
 * author, branch, comment and file filters that live on a WaybackSpec. Callers fill it through
 * setters. getChangesetIncludePredicate and the computeEffective*Date methods then merge the
 * changeset bounds with the raw date bounds. The committer and path sets are final HashSets, and
 * their getters hand back the sets themselves rather than copies.
 */
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RecentChangesParams2
{
    /**
     * Starting value of maxReturn; setMaxReturn does no range check, so zero or a negative value
     * is stored as given.
     */
    public static final int DEFAULT_MAX_RETURN = 30;

    /**
     * Only SD_TOWARDS_FUTURE is tested, by isTowardsFuture, so any other int set here behaves as
     * towards past.
     */
    public static final int SD_TOWARDS_PAST = 0;
    public static final int SD_TOWARDS_FUTURE = 1;

    // search starting path
    private Path basePath = Path.ROOT;

    // minimum and maximum date
    private Long minDate;
    /**
     * Boxed so that null means no bound; the value is taken as milliseconds by new Date(long) in
     * computeEffective*Date.
     */
    private Long maxDate;

    // maximum to return
    private int maxReturn = DEFAULT_MAX_RETURN;

    private int searchDirection = SD_TOWARDS_PAST;

    // Inclusive means the max or min changeset, if there, is included in the result set.
    // if no changeset is specified, this property is ignored.
    private ChangeSet maxChangeset;
    private boolean maxChangesetInclusive;
    private ChangeSet minChangeset;
    private boolean minChangesetInclusive;

    /**
     * Duplicate committer names collapse because this is a HashSet.
     */
    private final Set<String> anyCommitters = new HashSet<String>();

    private final Set<Path> anyPaths = new HashSet<Path>();
    /**
     * Set by addAnyPath when it is given a root path, and never reset; a root added straight into
     * the set from getAnyPaths does not update it.
     */
    private boolean anyPathsContainsRoot = false;

    // following property is specified as wayback
    private WaybackSpec wbFilter = new WaybackSpec();

    /**
     * Only stored and printed by toString here; no filtering in this class reads it.
     */
    private String p4JobFixed;

    public Path getBasePath()
    {
        return basePath;
    }

    public void setBasePath(Path basePath)
    {
        // Swapping null for ROOT means getBasePath never returns null.
        if (basePath == null)
        {
            basePath = Path.ROOT;
        }
        this.basePath = basePath;
    }

    public Long getMinDate()
    {
        return minDate;
    }

    public void setMinDate(Long minDate)
    {
        this.minDate = minDate;
    }

    public Long getMaxDate()
    {
        return maxDate;
    }

    public void setMaxDate(Long maxDate)
    {
        this.maxDate = maxDate;
    }

    public int getMaxReturn()
    {
        return maxReturn;
    }

    public void setMaxReturn(int maxReturn)
    {
        this.maxReturn = maxReturn;
    }

    public ChangeSet getMaxChangeset()
    {
        return maxChangeset;
    }

    /**
     * A null changeset turns the bound off; the flag is still stored, but the predicate and
     * computeEffectiveMaxDate skip it while the changeset is null.
     */
    public void setMaxChangeset(ChangeSet maxChangeset, boolean inclusive)
    {
        this.maxChangeset = maxChangeset;
        this.maxChangesetInclusive = inclusive;
    }

    public boolean isMaxChangesetInclusive()
    {
        return maxChangesetInclusive;
    }

    public ChangeSet getMinChangeset()
    {
        return minChangeset;
    }

    /**
     * The predicate reads the getters on each apply call, so later setter calls change what an
     * already returned predicate accepts. The max bound is checked first, and a failure there
     * returns false before the min bound is looked at.
     */
    public Predicate<ChangeSet> getChangesetIncludePredicate()
    {
        return new Predicate<ChangeSet>()
        {
            @Override
            public boolean apply(ChangeSet cs)
            {
                if (getMaxChangeset() != null)
                {
                    if (!checkBound(getMaxChangeset(), cs, isMaxChangesetInclusive(), true)) return false;
                }
                if (getMinChangeset() != null)
                {
                    return checkBound(getMinChangeset(), cs, isMinChangesetInclusive(), false);
                }

                return true;
            }
        };
    }

    /**
     * A matching id decides the result through the inclusive flag alone. Otherwise lt true
     * requires cs to be strictly earlier by dateCompare, and lt false requires it to be strictly
     * later. For example, a different changeset on the same date as the bound gives datecmp 0 and
     * is rejected in both directions.
     */
    private static boolean checkBound(ChangeSet bound, ChangeSet cs, boolean inclusive, boolean lt)
    {
        if (bound.getId().equals(cs.getId())) return inclusive;
        int datecmp = cs.dateCompare(bound);
        return lt ? (datecmp < 0) : (datecmp > 0);
    }

    /**
     * Takes the tighter of the two upper bounds. For example, maxDate 2000 with a max changeset
     * dated 1500 gives Date(1500). The inclusive flag plays no part, and the result is null only
     * when neither bound is set.
     */
    public Date computeEffectiveMaxDate()
    {
        if (getMaxChangeset() != null)
        {
            long d = getMaxChangeset().getDate();
            return new Date(maxDate == null ? d : Math.min(maxDate, d));
        }
        else
        {
            return maxDate == null ? null : new Date(maxDate);
        }
    }

    /**
     * Takes the later of the two lower bounds. For example, minDate 1000 with a min changeset
     * dated 1200 gives Date(1200). The result is null when neither bound is set.
     */
    public Date computeEffectiveMinDate()
    {
        if (getMinChangeset() != null)
        {
            long d = getMinChangeset().getDate();
            return new Date(minDate == null ? d : Math.max(minDate, d));
        }
        else
        {
            return minDate == null ? null : new Date(minDate);
        }
    }

    public void setMinChangeset(ChangeSet minChangeset, boolean inclusive)
    {
        this.minChangeset = minChangeset;
        this.minChangesetInclusive = inclusive;
    }

    public boolean isMinChangesetInclusive()
    {
        return minChangesetInclusive;
    }


    public int getSearchDirection()
    {
        return searchDirection;
    }

    /** Defines the logical direction for this search.
     *
     */

    public void setSearchDirection(int searchDirection)
    {
        this.searchDirection = searchDirection;
    }

    public void addAnyCommiter(String committer)
    {
        anyCommitters.add(committer);
    }

    public Set<String> getAnyCommitters()
    {
        return anyCommitters;
    }

    /**
     * path must be non-null because isRoot is called on it before it is added.
     */
    public void addAnyPath(Path path)
    {
        if (path.isRoot()) anyPathsContainsRoot = true;
        anyPaths.add(path);
    }

    public Set<Path> getAnyPaths()
    {
        return anyPaths;
    }

    public boolean isAnyPathsContainsRoot()
    {
        return anyPathsContainsRoot;
    }

    /**
     * The compulsory committer is kept as the author on wbFilter and has no field of its own.
     */
    public String getCompulsoryCommitter()
    {
        return wbFilter.getAuthor();
    }

    public void setCompulsoryCommitter(String compulsoryCommitter)
    {
        wbFilter.setAuthor(compulsoryCommitter);
    }

    /**
     * Branch, file extension and file name have no setters here; they come only from a WaybackSpec
     * passed to setWbFilter.
     */
    public String getBranch()
    {
        return wbFilter.getBranch();
    }

    public String getCommentSearchText()
    {
        return wbFilter.getCommentSearchText();
    }

    public void setCommentSearchText(String commentSearchText)
    {
        wbFilter.setCommentSearchText(commentSearchText);
    }

    public String getFileExtension()
    {
        return wbFilter.getFileExtension();
    }

    public String getFileName()
    {
        return wbFilter.getFileName();
    }

    public String getP4JobFixed()
    {
        return p4JobFixed;
    }

    public void setP4JobFixed(String p4JobFixed)
    {
        this.p4JobFixed = p4JobFixed;
    }

    public boolean isTowardsFuture()
    {
        return searchDirection == SD_TOWARDS_FUTURE;
    }

    @Override
    public String toString()
    {
        return "RecentChangesParams2{" +
                "basePath=" + basePath +
                ", minDate=" + minDate +
                ", maxDate=" + maxDate +
                ", maxReturn=" + maxReturn +
                ", searchDirection=" + searchDirection +
                ", maxChangeset=" + maxChangeset +
                ", maxChangesetInclusive=" + maxChangesetInclusive +
                ", minChangeset=" + minChangeset +
                ", minChangesetInclusive=" + minChangesetInclusive +
                ", anyCommitters=" + anyCommitters +
                ", anyPaths=" + anyPaths +
                ", anyPathsContainsRoot=" + anyPathsContainsRoot +
                ", wbFilter='" + wbFilter.toString() + '\'' +
                ", p4JobFixed='" + p4JobFixed + '\'' +
                '}';
    }

    /**
     * Replaces the whole spec object that setCompulsoryCommitter and setCommentSearchText write
     * into, so values set through them before this call are lost.
     */
    public void setWbFilter(WaybackSpec wbFilter)
    {
        this.wbFilter = wbFilter;
    }
}
