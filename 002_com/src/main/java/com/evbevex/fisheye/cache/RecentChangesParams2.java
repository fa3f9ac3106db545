/*
 * Holds the criteria for a recent-changesets query: a base path, a date window, changeset bounds
 * with inclusivity flags, a result limit, a search direction, committer and path sets, and filter
 * fields kept in a WaybackSpec. Callers fill it through setters and then read it back. The
 * predicate from getChangesetIncludePredicate tests changesets against the changeset bounds.
 * computeEffectiveMaxDate and computeEffectiveMinDate merge the explicit date limits with the
 * bounding changesets' dates into the narrowest window. Committer, branch, comment text, extension
 * and file name are not stored as fields but are read from and written to wbFilter, so setWbFilter
 * swaps all of them at once.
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
     * return changesets towards past 
     */
    public static final int SD_TOWARDS_PAST = 0;

    /**
     * return changesets towards future
     */
    public static final int SD_TOWARDS_FUTURE = 1;

    /**
     * Starts as an empty Path, and setBasePath turns null into a new Path, so getBasePath never
     * returns null.
     */
    private Path basePath = new Path();

    /**
     * Millisecond timestamps, since they are passed to new Date(long); null means no bound on that
     * side.
     */
    private Long minDate;
    private Long maxDate;
    /**
     * Same value as DEFAULT_MAX_RETURN, but set by its own literal.
     */
    private int maxReturn = 30;

    private int searchDirection = SD_TOWARDS_PAST;

    /**
     * Null means no changeset bound on that side; the paired inclusive flag decides only whether
     * the bound changeset itself is accepted.
     */
    private ChangeSet maxChangeset;
    private boolean maxChangesetInclusive;
    private ChangeSet minChangeset;
    private boolean minChangesetInclusive;

    private final Set<String> anyCommitters = new HashSet<String>();
    private final Set<Path> anyPaths = new HashSet<Path>();

    // Whether anyPaths contains the root path
    private boolean anyPathsContainsRoot = false;

    /**
     * Backing store for the compulsory committer, branch, comment search text, file extension and
     * file name accessors.
     */
    private WaybackSpec wbFilter = new WaybackSpec();

    public RecentChangesParams2()
    {
    }

    /**
     * return only patchsets found at or below this path, "/" means any folder.
     */
    public Path getBasePath()
    {
        return basePath;
    }

    public void setBasePath(Path basePath)
    {
        if (basePath == null)
        {
            basePath = new Path();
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

    /**
     * Max number of changesetIds to return.
     *
     */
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
     * Sets the bound and its inclusivity together, so the flag always matches the latest bound.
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

    public Predicate<ChangeSet> getChangesetIncludePredicate()
    {
        // The anonymous class calls the getters each time apply runs, so setter calls made after
        // the predicate is created change what it accepts.
        return new Predicate<ChangeSet>()
        {
            @Override
            public boolean apply(ChangeSet cs)
            {
                if (getMaxChangeset() != null)
                {
                    // lt is true here, so a changeset other than the bound passes only if it dates
                    // strictly before the max changeset.
                    if (!checkBound(getMaxChangeset(), cs, isMaxChangesetInclusive(), true))
                    {
                        return false;
                    }
                }
                if (getMinChangeset() != null)
                {
                    if (!checkBound(getMinChangeset(), cs, isMinChangesetInclusive(), false))
                    {
                        return false;
                    }
                }
                return true;
            }
        };
    }


    /**
     * An id match is settled by the inclusive flag alone. Otherwise dateCompare must be strictly
     * negative (lt) or strictly positive, so a different changeset with a comparison result of 0
     * is rejected on either side.
     */
    private static boolean checkBound(ChangeSet bound, ChangeSet cs, boolean inclusive, boolean lt)
    {
        if (bound.getId().equals(cs.getId()))
        {
            return inclusive;
        }

        int datecmp = cs.dateCompare(bound);
        return lt ? datecmp < 0 : datecmp > 0;
    }

    /**
     * given the combination of search bounds by {@link #getMaxDate()} and {@link #getMaxChangeset()}, find the actual effective
     * Date upper bound.
     */
    public Date computeEffectiveMaxDate()
    {
        if (getMaxChangeset() != null)
        {
            long d = getMaxChangeset().getDate();
            // The tighter limit wins. For example, maxDate 1000 and a changeset date of 800 give
            // Date(800); with maxDate null the result is Date(800). The inclusive flag plays no
            // part here.
            return new Date(maxDate == null ? d : Math.min(maxDate, d));
        } else
        {
            // Returns null only when neither a changeset nor a date bound is set, meaning there is
            // no upper limit.
            return maxDate == null ? null : new Date(maxDate);
        }
    }

    /**
     * given the combination of search bounds by {@link #getMinDate()} and {@link #getMinChangeset()}, find the actual effective
     * Date lower bound.
     */
    public Date computeEffectiveMinDate()
    {
        if (getMinChangeset() != null)
        {
            long d = getMinChangeset().getDate();
            // Takes the later of the two. For example, minDate 500 and a changeset date of 700
            // give Date(700).
            return new Date(minDate == null ? d : Math.max(minDate, d));
        } else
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

    /**
     * query direction
     *
     * @return SD_TOWARDS_PAST, SD_TOWARDS_FUTURE
     */
    public int getSearchDirection()
    {
        return searchDirection;
    }

    /**
     * @param searchDirection, SD_TOWARDS_PAST, SD_TOWARDS_FUTURE
     */
    public void setSearchDirection(int searchDirection)
    {
        this.searchDirection = searchDirection;
    }


    public void addAnyCommiter(String committer)
    {
        anyCommitters.add(committer);
    }

    /**
     * Returns the live set, so callers can add to it directly.
     */
    public Set<String> getAnyCommitters()
    {
        return anyCommitters;
    }

    /**
     * Only this method sets anyPathsContainsRoot; paths added through the set returned by
     * getAnyPaths do not update it, and nothing resets it to false.
     */
    public void addAnyPath(Path path)
    {
        if (path.isRoot())
        {
            anyPathsContainsRoot = true;
        }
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
     * only return changesets by this person, null is any person.
     */
    public String getCompulsoryCommitter()
    {
        // Read from wbFilter, so the value reflects whichever WaybackSpec was last passed to
        // setWbFilter.
        return wbFilter.getAuthor();
    }

    public void setCompulsoryCommitter(String compulsoryCommitter)
    {
        wbFilter.setAuthor(compulsoryCommitter);
    }


    /**
     * wb query components:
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

    private String p4JobFixed;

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
        // Any value other than SD_TOWARDS_FUTURE counts as not towards the future.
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
     * Replaces the whole filter, discarding any committer or comment search text set earlier
     * through this object.
     */
    public void setWbFilter(WaybackSpec wbFilter)
    {
        this.wbFilter = wbFilter;
    }


    /**
     * Matches the initial value of maxReturn.
     */
    public static final int DEFAULT_MAX_RETURN = 30;
}
