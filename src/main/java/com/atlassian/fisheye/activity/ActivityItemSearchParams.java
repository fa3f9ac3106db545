/*
 * Holds the filter settings for one activity search and turns them into changelog query
 * parameters. Callers fill a Builder, and build() checks that maxItems, a time zone and at least
 * one data source are set before it creates the object. Author, branch, comment text, file name
 * and extension are stored in one WaybackSpec and read back through it. generateChangelogParams
 * merges committers, paths, repository constraints, user mappings, dates, limit and direction into
 * a RecentChangesParams2. The isApplicable and isFESpecific checks tell sources whether these
 * filters apply to them.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Builder to hold parameters for activity searches.
 * This is used across our different activity sources.
 * <p/>
 * These should always be immutable after construction
 *
 */
public class ActivityItemSearchParams {
    private final boolean isDownStream;
    private final String repFilter;
    private final TimeZone tz;
    private final Date minDate;
    private final Date maxDate;
    private final SearchSortOrder searchSortOrder;
    private final int maxItems;
    /**
     * Committers where matching any one of them is enough, as opposed to the single compulsory
     * author held in wbFilter.
     */
    private List<String> committers;
    private List<Path> paths;
    private String userFilter;
    /**
     * Filled by Builder.reviewId and reviewIds. Nothing in this class reads it beyond the getter
     * and the copy in fromParams.
     */
    private final IntSet reviewIds;
    private final Integer projectId;
    /**
     * Backs getCompulsoryCommitter, getBranch, getCommentSearchText, getFileName and
     * getFileExtension. The builder starts it as an empty WaybackSpec, so these getters work even
     * when no such filter was set.
     */
    private final WaybackSpec wbFilter;
    private final String minDateString;
    private final String maxDateString;
    private final FisheyeChangelogExplorer changelogExplorer;
    private final boolean includeCruData;
    private final boolean includeFEData;
    private final boolean includeExternals;
    private final boolean includeUserInDownstream;

    private final ChangeSetRef changeset;
    private final RepositoryConstraints crossRepConstraints;
    /**
     * A changeset id passed through from Builder.forcedAnchorAtLatest. This class only stores it
     * and returns it.
     */
    private final String forcedAnchorAtLatest;

    /**
     * Only Builder.build calls this constructor. The list and set arguments are the builder's own
     * instances, so they are stored without copying.
     */
    private ActivityItemSearchParams(
            boolean downStream,
            String repFilter,
            TimeZone tz,
            Date minDate,
            Date maxDate,
            SearchSortOrder searchSortOrder,
            int maxItems,
            List<String> committers,
            List<Path> paths,
            String userFilter,
            IntSet reviewIds,
            Integer projectId,
            String minDateString,
            String maxDateString,
            FisheyeChangelogExplorer changelogExplorer,
            boolean includeCruData,
            boolean includeFEData,
            boolean includeExternals, RepositoryConstraints crossRepConstraints,
            boolean includeUserInDownstream,
            ChangeSetRef changeSet, String forcedAnchorAtLatest,WaybackSpec wbFilter) {
        this.isDownStream = downStream;
        this.repFilter = repFilter;
        this.tz = tz;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.searchSortOrder = searchSortOrder;
        this.maxItems = maxItems;
        this.committers = committers;
        this.paths = paths;
        this.userFilter = userFilter;
        this.reviewIds = reviewIds;
        this.projectId = projectId;
        this.wbFilter = wbFilter;
        this.minDateString = minDateString;
        this.maxDateString = maxDateString;
        this.changelogExplorer = changelogExplorer;
        this.includeCruData = includeCruData;
        this.includeFEData = includeFEData;
        this.includeExternals = includeExternals;
        this.crossRepConstraints = crossRepConstraints;
        this.includeUserInDownstream = includeUserInDownstream;
        this.changeset = changeSet;
        this.forcedAnchorAtLatest = forcedAnchorAtLatest;

    }

    public String forcedAnchorAtLatest() {
        return forcedAnchorAtLatest;
    }

    public String getCompulsoryCommitter()
    {
        // Returns the author set through Builder.setCompulsoryCommitter, or null if none was set.
        // Unlike the committers list, this value is a single required author.
        return wbFilter.getAuthor();
    }

    public RepositoryConstraints getCrossRepConstraints() {
        return crossRepConstraints;
    }

    public String getBranch()
    {
        return wbFilter.getBranch();
    }

    public String getCommentSearchText()
    {
        return wbFilter.getCommentSearchText();
    }

    public String getFileExtension()
    {
        return wbFilter.getFileExtension();
    }

    public String getFileName()
    {
        return wbFilter.getFileName();
    }

    public Integer getProjectId() {
        return projectId;
    }

    public TimeZone getTz() {
        return tz;
    }

    public boolean isRepConstrained() {
        // True when a repository name was set by repository(), path(), paths(), anyCommitter() or
        // anyCommitters().
        return !StringUtil.nullOrEmpty(repFilter);
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public SearchSortOrder getSearchDirection() {
        return searchSortOrder;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public String getRepFilter() {
        return repFilter;
    }

    public List<String> getCommitters() {
        return committers;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public boolean isDownStream() {
        return isDownStream;
    }

    public String getUserFilter() {
        return userFilter;
    }

    public IntSet getReviewIds() {
        return reviewIds;
    }

    public String getMinDateString() {
        return minDateString;
    }

    public String getMaxDateString() {
        return maxDateString;
    }

    public FisheyeChangelogExplorer getChangelogExplorer() {
        return changelogExplorer;
    }

    public ChangeSetRef getChangeset() {
        return changeset;
    }

    public boolean useCruData() {
        return includeCruData;
    }

    public boolean useFEData() {
        return includeFEData;
    }

    public boolean useExternals() {
        return includeExternals;
    }

    public boolean isNotCommitterConstrained()
    {
        // True only when both the list of alternative committers is empty and no compulsory author
        // is set.
        return committers.isEmpty() && getCompulsoryCommitter() == null;
    }

    public boolean isIncludeExternals() {
        return includeExternals;
    }

    public boolean includeUserInDownstream() {
        return includeUserInDownstream;
    }

    /**
     * Starts from the explorer's own parameters when one is present, otherwise from empty ones. It
     * then adds committers, paths, the repository constraint for rep, the wayback filter,
     * committers mapped from the user, the date range, the item limit and the direction.
     * Committers and paths gathered from these sources all go into the same "any" lists.
     */
    public RecentChangesParams2 generateChangelogParams(String rep) throws DbException {
        RecentChangesParams2 params;
        if (changelogExplorer != null)
        {
            params = changelogExplorer.generateParams();
        }
        else
        {
            params = new RecentChangesParams2();
        }

        for (String anyCommitter : committers) {
            params.addAnyCommiter(anyCommitter);
        }
        for (Path path : paths) {
            params.addAnyPath(path);
        }
        // The cross-repository constraint applies only when both the constraints and a repository
        // name are present. A missing entry for that repository is logged and the constraint is
        // skipped; the search is not stopped.
        if (crossRepConstraints != null && rep != null)
        {
            final RepositoryConstraints.RepositoryConstraint item = crossRepConstraints.getConstraintsForRep(rep);
            if (item == null) {
                Logs.APP_LOG.warn("Repository constraints for "+rep+" was null");
            } else {
                // A constraint that covers the whole repository adds no path filter. Its
                // committers are still added in either case.
                if (!item.isIncludeWholeRepository()) {
                    for (Path p : item.getPaths()) {
                        params.addAnyPath(p);
                    }
                }
                for (String comm : item.getCommitters()) {
                    params.addAnyCommiter(comm);
                }

            }
        }

        // this overlaps heavily with the above filters (commiters, paths, etc)...
        params.setWbFilter(wbFilter);

        // Mapping a user to committer names needs both the user and the repository, because the
        // mapping is looked up per repository. If either is missing, the user filter has no effect
        // here.
        if (!StringUtil.nullOrEmpty(userFilter) && !StringUtil.nullOrEmpty(repFilter)) {
            CommitterUserMappingManager manager = SpringContext.getComponentByClass(CommitterUserMappingManager.class);
            List<String> committersForUser = manager.getAllCommittersForUserInRep(repFilter, userFilter);
            for (String userCommitter : committersForUser) {
                params.addAnyCommiter(userCommitter);
            }
        }

        // A missing minDate leaves the lower bound unset.
        if (minDate != null) {
            params.setMinDate(minDate.getTime());
        }
        // A missing maxDate is replaced by the current time, so the search never reaches past the
        // moment the params are generated.
        if (maxDate != null) {
            params.setMaxDate(maxDate.getTime());
        } else {
            params.setMaxDate((new Date()).getTime());
        }
        params.setMaxReturn(maxItems);

        // 0 searches backward (towards the past), 1 searches forward
        if (searchSortOrder == null) {
            // Direction 0 searches toward the past and 1 toward the future. Null and TOWARDS_PAST
            // both give 0.
            params.setSearchDirection(0);
        } else {
            params.setSearchDirection(searchSortOrder == SearchSortOrder.TOWARDS_PAST ? 0 : 1);
        }

        return params;
    }

    /**
     * Decides from the paths and the filters. With no paths the check passes; with exactly one
     * path it passes only if that path is the root; with two or more paths it fails. Even when the
     * paths pass, any Fisheye-only filter makes the result false. For example, a single root path
     * plus a file extension filter gives false.
     */
    public boolean isApplicableForExternals()
    {
        // TODO: Show activity items for combinations of longPath and shortPath
        boolean applicable = true;
        if (paths.size() == 1) {
            applicable = paths.get(0).isRoot();
        } else if (paths.size() > 1) {
            applicable = false;
        }
        if (applicable) {
            applicable = !isFESpecificWithoutBranch();
        }

        return applicable;
    }

    public boolean isApplicableForCrucibleSearch()
    {
        return includeCruData;
    }

    /**
     * Fisheye-only filters are a compulsory author, a file extension, a file name, comment text,
     * or a non-empty committer list. A branch filter alone does not count here.
     */
    private boolean isFESpecificWithoutBranch() {
        return getCompulsoryCommitter() != null
                || getFileExtension() != null
                || getFileName() != null
                || getCommentSearchText() != null
                || !committers.isEmpty();
    }

    /**
     * Adds the branch to the Fisheye-only filters counted by isFESpecificWithoutBranch.
     */
    public boolean isFESpecific()
    {
        return isFESpecificWithoutBranch() || getBranch() != null;
    }

    /**
     * Collects settings through chained calls. maxItems starts at -1 to mean "not set", and
     * build() rejects that value. Collections start empty, and wbFilter starts as a new
     * WaybackSpec that the setCompulsoryCommitter, setBranch and similar calls write into.
     */
    public static class Builder {
        private Date minDate;
        private Date maxDate;
        private SearchSortOrder searchSortOrder;
        private int maxItems = -1;
        private String repFilter = null;
        private TimeZone tz;
        private List<String> committers = new ArrayList<String>();
        private List<Path> paths = new ArrayList<Path>();
        private String userFilter = null;
        private boolean isDownStream = false;
        private IntSet reviewIds = new IntOpenHashSet();
        private Integer projectId = null;
        private String minDateString;
        private String maxDateString;
        private FisheyeChangelogExplorer changelogExplorer;
        private boolean includeCruData = false;
        private boolean includeFEData = false;
        private boolean includeExternals = false;
        private RepositoryConstraints crossRepConstraints = null;
        private boolean includeUserInDownstream = false;
        private ChangeSetRef changeset = null;
        private String forcedAnchorAtLatest = null;
        private WaybackSpec wbFilter = new WaybackSpec();

        /**
         * Copies the committers, paths and review ids into the new builder's own collections. The
         * WaybackSpec, constraints, explorer and changeset are taken by reference, so wayback
         * setters called on this builder write into the same WaybackSpec that params holds.
         */
        public static Builder fromParams(ActivityItemSearchParams params) {
            Builder b = new Builder();
            b.minDate = params.getMinDate();
            b.maxDate = params.getMaxDate();
            b.searchSortOrder = params.getSearchDirection();
            b.maxItems = params.getMaxItems();
            b.repFilter = params.getRepFilter();
            b.tz = params.getTz();
            b.committers.addAll(params.getCommitters());
            b.paths.addAll(params.getPaths());
            b.isDownStream = params.isDownStream();
            b.userFilter = params.getUserFilter();
            b.reviewIds.addAll(params.getReviewIds());
            b.projectId = params.getProjectId();
            b.wbFilter = params.wbFilter;
            b.minDateString = params.getMinDateString();
            b.maxDateString = params.getMaxDateString();
            b.changelogExplorer = params.getChangelogExplorer();
            b.includeCruData = params.useCruData();
            b.includeFEData = params.useFEData();
            b.includeExternals = params.useExternals();
            b.crossRepConstraints = params.crossRepConstraints;
            b.includeUserInDownstream = params.includeUserInDownstream();
            b.changeset = params.getChangeset();
            b.forcedAnchorAtLatest = params.forcedAnchorAtLatest();
            return b;
        }

        public Builder forcedAnchorAtLatest(String csid) {
            this.forcedAnchorAtLatest = csid;
            return this;
        }

        public Builder minDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder maxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder searchDirection(SearchSortOrder searchSortOrder) {
            this.searchSortOrder = searchSortOrder;
            return this;
        }

        public Builder maxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        /**
         * Note that although this takes a list of paths, for the moment only one set of paths is supported
         * via these methods.  We keep track though in case we want to change that in the future.
         * @param paths The paths to include in this criteria
         * @param rep Not required to be the same for all paths...
         */
        public Builder paths(Set<Path> paths, String rep) {
            // Adds to the existing paths and replaces the repository. Every call that takes a
            // repository name overwrites repFilter, so the last one wins.
            this.paths.addAll(paths);
            this.repFilter = rep;
            return this;
        }

        public Builder anyCommitters(Set<String> committers, String rep) {
            this.repFilter = rep;
            this.committers.addAll(committers);

            return this;
        }

        public Builder downstream() {
            this.isDownStream = true;
            return this;
        }

        /**
         * Sets the project id and replaces any earlier cross-repository constraint with the one
         * generated from the project.
         */
        public Builder project(Project project) {
            this.projectId = project.getId();
            return crossRepositoryConstraint(ProjectUtil.generateRepositoryConstraint(project));
        }

        public Builder project(Integer projectId) {
            this.projectId = projectId;
            // Looks up the project by id before generating its constraint, so the id must resolve
            // to a project through ProjectUtil.
            return crossRepositoryConstraint(ProjectUtil.generateRepositoryConstraint(ProjectUtil.getProjectById(projectId)));
        }

        /**
         * Rejects a missing item limit, a missing time zone, and a setup with all three sources
         * off. An unset direction defaults to TOWARDS_PAST. The returned object receives this
         * builder's list and set instances directly, so collection changes made through the
         * builder after build() show up in the built params.
         */
        public ActivityItemSearchParams build() {
            // Only the -1 sentinel is rejected, so maxItems(0) passes this check.
            if (maxItems == -1) {
                throw new IllegalStateException("Must set maxItems before calling build()");
            }
            if (tz == null) {
                throw new IllegalStateException("Must set a timezone before calling build()");
            }
            // At least one of Crucible, Fisheye or external data must be on. For example,
            // includeCrucible() followed by excludeCrucible() with nothing else set fails here.
            if (includeCruData == false && includeExternals == false && includeFEData == false) {
                throw new IllegalStateException("Configuration of ActivityItemSearchParameters will disable all providers");
            }
            if (searchSortOrder == null) {
                searchSortOrder = SearchSortOrder.TOWARDS_PAST;
            }

            return new ActivityItemSearchParams(
                    isDownStream,
                    repFilter,
                    tz,
                    minDate,
                    maxDate,
                    searchSortOrder,
                    maxItems,
                    committers,
                    paths,
                    userFilter,
                    reviewIds,
                    projectId,
                    minDateString,
                    maxDateString,
                    changelogExplorer,
                    includeCruData, includeFEData, includeExternals, crossRepConstraints, includeUserInDownstream,
                    changeset, forcedAnchorAtLatest,
                    wbFilter);
        }

        public Builder timeZone(TimeZone origTz) {
            this.tz = origTz;
            return this;
        }

        public Builder user(String who) {
            this.userFilter = who;
            return this;
        }

        /**
         * Add a user to the set of user names for which we will find changesets.
         * <p/>
         * This also sets the repository.
         *
         *
         * @param committer a singly commiter
         * @return self for chaining calls
         */
        public Builder anyCommitter(String rep, String committer) {
            // Adds one alternative committer and replaces the repository with rep.
            this.repFilter = rep;
            this.committers.add(committer);

            return this;
        }

        public Builder crossRepositoryConstraint(RepositoryConstraints constraints) {
            this.crossRepConstraints = constraints;
            return this;
        }

        public Builder path(String rep, Path which) {
            this.repFilter = rep;
            this.paths.add(which);
            return this;
        }

        public Builder repository(String rep) {
            this.repFilter = rep;
            return this;
        }

        public Builder reviewIds(IntSet reviewIds) {
            // Adds to the review ids already collected rather than replacing them.
            this.reviewIds.addAll(reviewIds);
            return this;
        }

        public Builder reviewId(int reviewId) {
            this.reviewIds.add(reviewId);
            return this;
        }

        public Builder setCompulsoryCommitter(String committer)
        {
            // Writes into the current WaybackSpec. A later setWbFilter call replaces that spec,
            // which discards this value.
            wbFilter.setAuthor(committer);
            return this;
        }

        public Builder setBranch(String branch)
        {
            wbFilter.setBranch(branch);
            return this;
        }

        public Builder setCommentSearchText(String commentSearchText)
        {
            wbFilter.setCommentSearchText(commentSearchText);
            return this;
        }

        public Builder setFilename(String fileName)
        {
            wbFilter.setFileName(fileName);
            return this;
        }

        public Builder setFileExtension(String fileExtension)
        {
            wbFilter.setFileExtension(fileExtension);
            return this;
        }

        public Builder minDateString(String minDateString) {
            this.minDateString = minDateString;
            return this;
        }

        public Builder maxDateString(String maxDateString) {
            this.maxDateString = maxDateString;
            return this;
        }

        public Builder changelogExplorer(FisheyeChangelogExplorer changelogExplorer) {
            this.changelogExplorer = changelogExplorer;
            return this;
        }

        public Builder changeset(String rep, String csid) {
            // Replaces any changeset set earlier; only one changeset is kept.
            this.changeset = new ChangeSetRef(rep, csid);
            return this;
        }

        public Builder includeFisheye() {
            this.includeFEData = true;
            return this;
        }
        public Builder includeCrucible() {
            this.includeCruData = true;
            return this;
        }
        public Builder includeExternals() {
            this.includeExternals = true;
            return this;
        }

        public Builder includeUserInDownStream() {
            this.includeUserInDownstream = true;
            return this;
        }

        /**
         * Turns Crucible data off again, so the call that comes last decides the flag before
         * build() checks it.
         */
        public Builder excludeCrucible() {
            this.includeCruData = false;
            return this;
        }
        public Builder excludeExternals() {
            this.includeExternals = false;
            return this;
        }

        public Builder setWbFilter(WaybackSpec wb)
        {
            // Replaces the whole spec. Author, branch, comment text, file name and extension set
            // earlier on this builder are lost unless wb carries them.
            this.wbFilter = wb;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }


    @Override
    public String toString() {
        // Builds the string by reflection over the fields, so any field added later appears
        // automatically.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Represents a singular changeset reference.
     */
    public static class ChangeSetRef {
        private String repName;
        private String csid;

        /**
         * The constructor is private, so only code in the enclosing class can create one. In this
         * class that is Builder.changeset.
         */
        private ChangeSetRef(String repName, String csid) {
            this.repName = repName;
            this.csid = csid;
        }

        public String getRepName() {
            return repName;
        }

        public String getCsid() {
            return csid;
        }

    }

}
