/*
 * Serves one quick-search web request: the framework fills the fields through the setters, then
 * execute settles the search type and sort order, parses hints out of the query and resolves which
 * repositories may be searched. From these it builds a search scope, which a redirect interceptor,
 * a counts-only query or a single-type result query then uses. Outcomes land in shared fields
 * (results, totalNumberOfResults, messages, countsOnlyJson, redirectPath) that the view reads
 * through the getters. Repositories, indexing status and the star id are computed lazily and
 * cached on the instance. Any failure becomes a warning message over an empty result page.
 */
package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.fecru.search.common.api.QuickSearchService;
import com.atlassian.fecru.search.common.api.QuickSearchTimeBucket;
import com.atlassian.fecru.search.common.api.SearchGroup;
import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchResultsGroup;
import com.atlassian.fecru.search.common.api.SearchResultsGroups;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarKey;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedRepository;
import com.atlassian.fugue.Option;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.ping.CrossRepositoryRescanRequest;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSearchAction extends ActionSupport {

    private static final SearchType DEFAULT_FISHEYE_TYPE = SearchType.FILE_PATHS;
    private static final SearchType DEFAULT_CRUCIBLE_TYPE = SearchType.REVIEW_DETAILS;
    /**
     * Page size: newSearchScopeBuilder uses it for the from/to window and getPaging uses it for
     * page arithmetic.
     */
    private static final int RESULT_PER_PAGE = 10;

    /**
     * Extra outcome names that execute returns alongside the framework's SUCCESS and ERROR.
     */
    private static final String SUCCESS_COUNTS = "success-count";
    private static final String SUCCESS_RESULTS = "success-results";
    private static final String SUCCESS_REDIRECT = "redirect";

    /**
     * Repository component of the star key when no repository is selected; the view reads it
     * through getAllReposStar.
     */
    private static final String ALL_REPOS_STAR = "__ALL_REPOS__";

    /**
     * Cap on repository names listed in the still-indexing notice; the scan in
     * prepareNotifications stops once this many are collected.
     */
    protected static final int SLURPING_REPO_WARNING_MAX_COUNT = 10;

    /**
     * Trimmed by setQ, then replaced in handleHint by the parser's display query, so later getters
     * return that form.
     */
    private String query = "";

    /**
     * Search types that honour the time bucket; choosing a bucket for any other type yields an
     * "omitted filter" message.
     */
    private static final Set<SearchType> TIME_FILTER_SEARCH_TYPES = ImmutableSet.of(SearchType.FILE_PATHS, SearchType.CHANGESET_COMMENTS, SearchType.CHANGESET_DIFFS,
            SearchType.CONTENT, SearchType.REVIEW_DETAILS, SearchType.REVIEW_COMMENTS);

    /**
     * ANY_DATE means no time filter, and prepareNotifications only reports an ignored time filter
     * when the bucket differs from it.
     */
    private QuickSearchTimeBucket timeBucket = QuickSearchTimeBucket.ANY_DATE;

    private static final Set<SearchType> USER_FILTER_SEARCH_TYPES = ImmutableSet.of(SearchType.CHANGESET_COMMENTS, SearchType.REVIEW_COMMENTS, SearchType.REVIEW_DETAILS);

    private String userFilter;

    /**
     * Set from an ordinal by setT, then overwritten in execute by getAndCheckType and possibly
     * again by a query hint.
     */
    private SearchType type;

    /**
     * One-based page number; setPage keeps it at least 1.
     */
    private int page = 1;
    private String repository;
    private String projectKey;

    private boolean countsOnly = false;
    private boolean enableRedirection = false;
    private String redirectPath;

    /**
     * Groups are appended by search and generateEmptyResults, never replaced.
     */
    private SearchResultsGroups results = new SearchResultsGroups();
    private int totalNumberOfResults = 0;

    /**
     * Captured when the action object is created, so getTimeTaken measures from construction to
     * the moment it is read.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Lazily filled by getRepositories; null means not yet computed.
     */
    private List<RepositoryHandle> repositories;

    private List<SearchMessage> messages = new ArrayList<SearchMessage>(0);

    /**
     * Written only by searchForCountsOnly; stays null for every other outcome.
     */
    private String countsOnlyJson;

    @Resource
    private QuickSearchService quickSearchService;
    private Collection<SearchInterceptor> searchInterceptors;

    /**
     * Optional; execute checks for null before consulting interceptors, so redirection is skipped
     * when none are injected.
     */
    @Resource
    public void setSearchInterceptors(Collection<SearchInterceptor> interceptors) {
        this.searchInterceptors = interceptors;
    }

    @Resource
    private RepositoryManager repositoryManager;

    @Resource
    private UserManager userManager;

    @Resource
    private EffectiveUserProvider userProvider;

    @Resource
    private RecentlyVisitedManager recentlyVisitedManager;

    @Resource
    private StarManager starManager;

    /**
     * Lazy cache for getIndexingStatus; null means not yet computed.
     */
    private IndexingStatus indexingStatus;

    /**
     * The default order is descending-by-score. Reset to it when the requested order is not supported by the search type.
     */
    private SearchSortOrder sortOrder = SearchSortOrder.BY_SCORE;

    /**
     * Built by handleHint and passed into the search scope, so handleHint must run before
     * newSearchScopeBuilder.
     */
    private HintParser hintParser;

    private boolean resultsOnly;

    /**
     * Three states: null means not looked up yet, none means looked up with no star found, some
     * holds the star's id.
     */
    private Option<Integer> starId;

    /**
     * Licence-allowed search types minus the QUICKNAV group, copied once at construction into a
     * fixed-order list that drives counts, result maps and hint parsing.
     */
    private final Iterable<SearchType> qsSearchTypes = ImmutableList.copyOf(Iterables.filter(Licenses.allowedSearchTypes(), new Predicate<SearchType>() {
        @Override
        public boolean apply(SearchType input) {
            return input.getGroup() != SearchGroup.QUICKNAV;
        }
    }));

    /**
     * Fields set by the request parameters must be in place before this runs; the order of steps
     * matters because later ones read the normalised type, the parsed hints and the resolved
     * repositories.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {

        try {

            // Must come first, because sort validation, repository limiting in filterRepositories
            // and calculateIndexingStatus all read type.
            type = getAndCheckType();

            // validate sort order
            if (sortOrder == null || !ArrayUtils.contains(type.getSortOrders(), sortOrder)) {
                // A null or unsupported order falls back to relevance, e.g. a by-date ordinal sent
                // with a type whose getSortOrders lacks TOWARDS_PAST.
                sortOrder = SearchSortOrder.BY_SCORE;
            }

            // keep the repository in the recently visited
            addRecentlyVisitedRepository();

            // A request with neither flag set is the HTML page request and receives only the empty
            // result structure; actual counts and results come from requests with countsOnly or
            // resultsOnly set.
            boolean isHtmlRequest = !resultsOnly && !countsOnly;

            // May replace both query and type, so it runs before the repositories and scope are
            // built.
            handleHint();


            final List<RepositoryHandle> repositories = getSearchableRepositories();

            // The builder is not built yet: each interceptor builds a scope from it, and the count
            // and result paths set withCountOnly before building their own.
            final SearchScope.SearchScopeBuilder searchScopeBuilder = newSearchScopeBuilder(repositories, projectKey, hintParser);

            // The first interceptor that returns a path redirects the search
            if (enableRedirection && searchInterceptors != null) {
                for (SearchInterceptor inter : searchInterceptors) {
                    final String redirectPath = inter.getRedirectPath(query, searchScopeBuilder.build());
                    if (redirectPath != null) {
                        this.redirectPath = redirectPath;
                        // HTML requests get the redirect outcome; other requests get the results
                        // outcome with redirectPath exposed through its getter.
                        return isHtmlRequest ? SUCCESS_REDIRECT : SUCCESS_RESULTS;
                    }
                }
            }

            if (isHtmlRequest) {
                generateEmptyPage();
                return SUCCESS;
            }

            // Notifications are produced only on the counts or results paths, never on the empty
            // HTML page.
            prepareNotifications(repositories, getIndexingStatus());

            if (countsOnly) {
                return searchForCountsOnly(searchScopeBuilder);
            } else {
                return search(searchScopeBuilder);
            }

        } catch (Throwable e) {
            // Catches Throwable, Errors included; file-handle exhaustion anywhere in the cause
            // chain gets its own message, and both paths return ERROR with empty groups.
            return isTooManyFilesException(e) ? handleTooManyFileException() : handleError(e);
        }
    }

    /**
     * Adds an empty group for each licensed group, the source group scoped by repository and the
     * reviews group by project key; used for the HTML shell and both error paths.
     */
    private void generateEmptyPage() {
        if (Licenses.isAllowed(SearchGroup.SOURCE)) {
            generateEmptyResults(SearchGroup.SOURCE, repository);
        }

        if (Licenses.isAllowed(SearchGroup.REVIEWS)) {
            generateEmptyResults(SearchGroup.REVIEWS, projectKey);
        }
    }

    /**
     * Verifies that the type is allowed.
     * @return the requested type if allowed, otherwise the default type for the product
     */
    private SearchType getAndCheckType() {
        // type is null when no type parameter was sent; the fallback default depends on
        // AppConfig.isFishEye.
        if (type == null || !Licenses.isAllowed(type)) {
            return AppConfig.isFishEye() ? DEFAULT_FISHEYE_TYPE : DEFAULT_CRUCIBLE_TYPE;
        }
        return type;
    }

    /**
     * Runs one count-only query for all other types and serialises the totals into countsOnlyJson
     * instead of filling the result groups.
     */
    private String searchForCountsOnly(SearchScope.SearchScopeBuilder searchScopeBuilder) {
        // counts are requested for every search type except the current one
        final JSONObject json = new JSONObject();
        // For example with CONTENT selected, counts are asked for every other type in
        // qsSearchTypes.
        final Iterable<SearchType> countTypes = Iterables.filter(qsSearchTypes, new Predicate<SearchType>() {
            @Override
            public boolean apply(@Nullable SearchType input) {
                return type != input;
            }
        });

        // withCountOnly mutates and returns the shared builder before building the scope.
        final Iterable<SearchResults<? extends SearchResult>> counts = quickSearchService.search(query, searchScopeBuilder.withCountOnly(true).build(), countTypes);

        for (SearchResults<? extends SearchResult> count : counts) {
            try {
                // Keys are type names and values are total counts; a JSON failure for one type is
                // logged and the loop continues with the rest.
                json.put(count.getSearchType().getName(), count.getTotalCount());
            } catch (JSONException e) {
                Logs.APP_LOG.error("Error serializing counts for query: " + query + " - " + e.getMessage(), e);
            }
        }

        countsOnlyJson = json.toString();

        return SUCCESS_COUNTS;
    }

    /**
     * Iterables.getOnlyElement throws if the service returns zero or several result sets;
     * execute's catch turns that into an error page.
     */
    private String search(SearchScope.SearchScopeBuilder searchScopeBuilder) {
        final SearchResults<? extends SearchResult> searchResults = Iterables.getOnlyElement(quickSearchService.search(query, searchScopeBuilder.withCountOnly(false)
                .build(), Collections.singleton(type)));

        // The total comes from the current type only, and getPaging later rereads the same count
        // from the groups.
        totalNumberOfResults = searchResults.getTotalCount();

        // Every quick-search type gets an entry, the requested one with real results and the rest
        // with zero-count placeholders, so each tab has a value; EnumMap iterates in enum
        // declaration order.
        final Map<SearchType, SearchResults<?>> results = new EnumMap<SearchType, SearchResults<?>>(SearchType.class);

        for (final SearchType type : qsSearchTypes) {
            results.put(type, searchResults.getSearchType() == type ? searchResults : new SearchResults<SearchResult>(0, type));
        }

        // Null scopes become empty strings because ImmutableMap rejects null values.
        final Map<SearchGroup, String> currentScopes = ImmutableMap.<SearchGroup, String>builder().put(SearchGroup.REVIEWS, StringUtil.emptyIfNull(projectKey))
                .put(SearchGroup.SOURCE, StringUtil.emptyIfNull(repository)).build();

        // Source is added before reviews, and each licensed group receives the same full map.
        for (final SearchGroup searchGroup : EnumSet.of(SearchGroup.SOURCE, SearchGroup.REVIEWS)) {
            if (Licenses.isAllowed(searchGroup)) {
                final SearchResultsGroup group = new SearchResultsGroup(searchGroup, results, currentScopes.get(searchGroup));
                this.results.addGroup(group);
            }
        }

        return SUCCESS_RESULTS;
    }

    public String getRedirectPath() {
        return redirectPath;
    }

    public void setCountsOnly(boolean countsOnly) {
        this.countsOnly = countsOnly;
    }

    public String getCountsOnlyJson() {
        return countsOnlyJson;
    }

    /**
     * A named repository goes through getRepository, which may add a warning and yield an empty
     * list, and then through filterRepositories for permission, running state and limit checks.
     */
    private List<RepositoryHandle> getSearchableRepositories() {
        final List<RepositoryHandle> searchableRepositories;
        // When no repository is provided, then search in all the accessible ones.
        if (Strings.isNullOrEmpty(repository)) {
            searchableRepositories = getRepositories();
        } else {
            searchableRepositories = filterRepositories(getRepository(repository));
        }
        return searchableRepositories;
    }

    /**
     * Records history only when a repository is named, it exists and the effective principal maps
     * to a user; anonymous requests are skipped.
     */
    private void addRecentlyVisitedRepository() {
        if (StringUtils.isNotEmpty(repository)) {
            final RepositoryHandle currentRepository = repositoryManager.getRepository(repository);
            final User loggedInUser = userManager.getUserFor(userProvider.getEffectivePrincipal());
            if (loggedInUser != null && currentRepository != null) {
                recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.REPOSITORY, loggedInUser, currentRepository.getName());
            }
        }
    }

    /**
     * Holds only the types belonging to the given group, each with zero results, and resets the
     * total to 0.
     */
    private void generateEmptyResults(SearchGroup group, String scope) {
        final Map<SearchType, SearchResults<?>> results = new EnumMap<SearchType, SearchResults<?>>(SearchType.class);

        for (final SearchType searchType : qsSearchTypes) {
            if (searchType.getGroup() == group) {
                results.put(searchType, new SearchResults<SearchResult>(0, searchType));
            }
        }

        totalNumberOfResults = 0;
        this.results.addGroup(new SearchResultsGroup(group, results, scope));
    }

    private void handleHint() {
        // The parser works over qsSearchTypes; the query is then replaced by its display form.
        hintParser = new HintParser(qsSearchTypes).parse(query);

        query = hintParser.getDisplayQuery();

        final SearchType typeHint = hintParser.getHintType();
        // A type hint overrides whatever type was chosen so far, including the default from
        // getAndCheckType.
        if (typeHint != null) {
            type = typeHint;
        }
    }

    /**
     * @param query the query
     */
    public void setQ(String query) {
        // A null query stays null; anything else loses surrounding whitespace.
        this.query = query != null ? query.trim() : query; // Trim to avoid annoying surprises
    }

    /**
     * @param pageType the ordinal of the search type
     */
    public void setT(String pageType) {
        // The value is an enum ordinal: non-numeric text throws NumberFormatException and an
        // out-of-range number throws ArrayIndexOutOfBoundsException.
        this.type = SearchType.values()[Integer.parseInt(pageType)];
    }

    /**
     * @param sortOrder the ordinal of the sort order
     */
    public void setS(String sortOrder) {
        // Empty or null keeps the current order; otherwise it is parsed as an ordinal in the same
        // way as setT.
        if (!Strings.isNullOrEmpty(sortOrder)) {
            this.sortOrder = SearchSortOrder.values()[Integer.parseInt(sortOrder)];
        }
    }

    public void setR(boolean enableRedirection) {
        this.enableRedirection = enableRedirection;
    }

    /**
     * @param resultsOnly bool isAjaxRequest
     */
    public void setResultsOnly(boolean resultsOnly) {
        this.resultsOnly = resultsOnly;
    }

    /**
     * @param page the page, ignored unless positive
     */
    public void setPage(int page) {
        if (page > 0) {
            this.page = page;
        }
    }

    /**
     * Page 3 gives from = 20 and to = 30. The builder is returned unbuilt so callers can still set
     * the count-only flag.
     */
    SearchScope.SearchScopeBuilder newSearchScopeBuilder(final List<RepositoryHandle> repoHandles, @Nullable String projectKey, final HintParser hints) {
        final int from = (page - 1) * RESULT_PER_PAGE;
        final int to = page * RESULT_PER_PAGE;
        return SearchScope.builder().withFrom(from).withTo(to).withRepositories(repoHandles)
                .withProjectKey(projectKey).withSort(sortOrder).withHints(hints).withHighlights(true)
                .withTimeBucket(timeBucket).withUser(userFilter);
    }

    public String getQuery() {
        return query;
    }

    public SearchType getType() {
        return type;
    }

    /**
     * Keys are ordinals, matching what setS parses back into an order.
     */
    public Map<Integer, String> getSortOrders() {
        return ImmutableMap.of(SearchSortOrder.BY_SCORE.ordinal(), "By relevance", SearchSortOrder.TOWARDS_PAST.ordinal(), "By date");
    }

    public Map<String, String> getTimeBuckets() {
        return QuickSearchTimeBucket.MAP;
    }

    /**
     * Seconds with fractions, e.g. 1500 elapsed milliseconds gives 1.5.
     */
    public double getTimeTaken() {
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    public void setRepository(String repoName) {
        this.repository = repoName;
    }

    public String getRepository() {
        return repository;
    }

    /**
     * Looked up once per action. The key combines the quick-search star type, the repository (or
     * ALL_REPOS_STAR when none is set) and the current query, with the remaining fields null.
     * Returns null when there is no effective user or no star.
     */
    public Integer getStarId() throws StarInvalidKeyException {
        if (starId == null) {
            final UserLogin effectiveUserLogin = userProvider.getEffectiveUserLogin();
            if (effectiveUserLogin != null) {
                final Star star = starManager.getStar(new StarKey(StarManager.StarType.QUICKSEARCH.getName(),
                        Strings.isNullOrEmpty(repository) ? ALL_REPOS_STAR : repository, query, null, null, null, null, null, null, null, null, null, null), effectiveUserLogin);
                starId = star == null ? Option.<Integer>none() : Option.some(star.getId());
            } else {
                starId = Option.none();
            }
        }

        return starId.getOrNull();
    }

    public boolean isStarrable() {
        return userProvider.getEffectiveUserLogin() != null;
    }

    public String getAllReposStar() {
        return ALL_REPOS_STAR;
    }

    public void setProject(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProject() {
        return projectKey;
    }

    /**
     * True when the current type's group has a scope value, the repository for source types and
     * the project for the rest.
     */
    public boolean isConstrained() {
        return getConstraint() != null;
    }

    /**
     * Creates notifications if the search result can be incomplete.
     * <ul> <li>If the constraint is not being pipelined/indexed, lists up to {@link #SLURPING_REPO_WARNING_MAX_COUNT} repositories that are still indexing</li>
     * <li>Otherwise, for a single repository constraint, adds a warning or hint about its indexing</li>
     * <li>Adds a message for user and time filters that the search type does not support</li> </ul>
     *
     * @param repositories   searchable repositories
     * @param indexingStatus indexing status holder
     */
    void prepareNotifications(final Iterable<RepositoryHandle> repositories, final IndexingStatus indexingStatus) {
        // Repositories that are not pipelined-and-indexing get the generic list of still-indexing
        // repositories; a pipelined single-repository constraint gets a targeted message in the
        // else branch.
        if (!indexingStatus.isConstraintPipelinedAndIndexing()) {
            final List<String> slurpingRepositories = new ArrayList<String>();
            for (RepositoryHandle handle : repositories) {
                final String name = handle.getName();
                // A repository counts as still indexing if its initial indexing is not complete or
                // a cross-repository rescan is reindexing it.
                if (!handle.getStatus().isInitialIndexingComplete() || CrossRepositoryRescanRequest.isRepositoryBeingReindexed(name)) {
                    slurpingRepositories.add(name);
                }

                // Checked after each repository, so at most the cap number of names is collected.
                if (slurpingRepositories.size() == SLURPING_REPO_WARNING_MAX_COUNT) {
                    break;
                }
            }

            if (!slurpingRepositories.isEmpty()) {
                // With one name the text reads "repository is", with three it reads "repositories
                // are"; an ellipsis is added whenever the cap was reached.
                this.messages.add(new SearchMessage("Results might be incomplete", "The following repositor" + ExpressionUtil.pluralise("y", "ies", slurpingRepositories.size())
                        + " " + ExpressionUtil.pluralise("is", "are", slurpingRepositories.size()) + " still indexing, and might therefore deliver incomplete results:",
                        StringUtils.join(slurpingRepositories, ", ") + (slurpingRepositories.size() == SLURPING_REPO_WARNING_MAX_COUNT ? "..." : ""),
                        SearchMessage.MessageStatus.INFO, false));
            }
        } else if (!Iterables.isEmpty(repositories) && indexingStatus.isConstraintPipelinedAndIndexing() && indexingStatus.isConstraintSingleRepository()) {
            // Shows a WARNING when the current tab's results are affected, otherwise an INFO hint.
            if (indexingStatus.isCurrentTabIncomplete()) {
                // the current search type is affected by the indexing
                createIndexingWarningMessage(getRepository());
            } else {
                // show the indexing status of a single repository if it is being pipelined, with hint that search results might be changed
                createIndexingHintMessage(getRepository());
            }
        }

        // Filter user and time
        List<String> ommittedFilters = Lists.newArrayList();
        // User and time filters are checked separately, so both can be listed in one message.
        if (! Strings.isNullOrEmpty(userFilter) && !USER_FILTER_SEARCH_TYPES.contains(getType())) {
            ommittedFilters.add("user");
        }

        if (timeBucket != QuickSearchTimeBucket.ANY_DATE && !TIME_FILTER_SEARCH_TYPES.contains(getType())) {
            ommittedFilters.add("last modified");
        }

        if (! ommittedFilters.isEmpty())  {
            // With both filters ignored, the sentence reads "The user and last modified filters
            // are not available for <type> search. Showing all results", where <type> is the
            // lowercased singular description.
            String message = String.format("The %s %s not available for %s search. Showing all results"
                    , Joiner.on(" and ").join(ommittedFilters)
                    , ExpressionUtil.pluralise("filter is", "filters are", ommittedFilters.size())
                    , getType().getDescriptionSingular().toLowerCase(Locale.US));

            this.messages.add(new SearchMessage(message));
        }
    }

    /**
     * INFO level with no detail text; used when the current tab is not affected by the indexing.
     */
    private void createIndexingHintMessage(final String repoName) {
        this.messages.add(new SearchMessage("Results might be incomplete", "Scanning of repository '" + repoName
                + "' is complete, comprehensive indexing is in progress. Some details might be available later.", null, SearchMessage.MessageStatus.INFO, false));
    }

    /**
     * WARNING level with no detail text; used when the current tab may be missing results.
     */
    private void createIndexingWarningMessage(final String repoName) {
        this.messages.add(new SearchMessage("Results might be incomplete", "Repository '" + repoName
                + "' is still being indexed. Some of the results might not be available yet.", null, SearchMessage.MessageStatus.WARNING, false));
    }


    /**
     * Whether the constraint is a single repository, whether it is pipelined and indexing, and whether that makes the current search type incomplete.
     */
    public static class IndexingStatus {

        private final boolean isConstraintSingleRepository;
        private final boolean isConstraintPipelinedAndIndexing;
        private final boolean isCurrentTabIncomplete;

        public IndexingStatus(boolean constraintSingleRepository, boolean constraintPipelinedAndIndexing, boolean currentTabIncomplete) {
            isConstraintSingleRepository = constraintSingleRepository;
            isConstraintPipelinedAndIndexing = constraintPipelinedAndIndexing;
            isCurrentTabIncomplete = currentTabIncomplete;
        }

        public boolean isConstraintSingleRepository() {
            return isConstraintSingleRepository;
        }

        public boolean isConstraintPipelinedAndIndexing() {
            return isConstraintPipelinedAndIndexing;
        }

        public boolean isCurrentTabIncomplete() {
            return isCurrentTabIncomplete;
        }
    }


    /**
     * Cached on first call, so later changes to type or repository are not reflected in what it
     * returns.
     */
    public IndexingStatus getIndexingStatus() {
        if (indexingStatus == null) {
            indexingStatus = calculateIndexingStatus();
        }

        return indexingStatus;
    }

    /**
     * Only a source-group type with a repository constraint that resolves to a handle can yield
     * non-false flags; every other case gets all three flags false.
     */
    private IndexingStatus calculateIndexingStatus() {
        final String constraint = getConstraint();
        if (constraint != null) {
            final boolean isSingleRepository = getType().getGroup() == SearchGroup.SOURCE;
            if (isSingleRepository) {
                final RepositoryHandle repositoryHandle = repositoryManager.getRepository(constraint);
                if (repositoryHandle != null) {
                    final RepositoryStatus status = repositoryHandle.getStatus();

                    // Requires a pipelined repository whose status reports indexing.
                    final boolean isPipelinedAndIndexing = repositoryHandle.isPipelined() && status.isIndexing();
                    // E.g. a pipelined repository that is indexing but not scanning, with a type
                    // not affected by indexing, gives false, so the hint is shown rather than the
                    // warning.
                    final boolean isCurrentTabIncomplete = isPipelinedAndIndexing && (status.isScanning() || getType().isAffectedByRepositoryIndexing() && status.isIndexing());
                    return new IndexingStatus(isSingleRepository, isPipelinedAndIndexing, isCurrentTabIncomplete);
                }
            }
        }

        return new IndexingStatus(false, false, false);
    }

    /**
     * Returns null when the matching parameter was not supplied.
     */
    public String getConstraint() {
        return getType().getGroup() == SearchGroup.SOURCE ? getRepository() : getProject();
    }

    /**
     * Prefers the first item in the user's repository history, then the first repository in
     * getRepositories, and otherwise an empty string.
     */
    public String getRecentOrFirstRepository() {
        final User loggedInUser = userManager.getUserFor(userProvider.getEffectivePrincipal());
        final List<RecentlyVisitedItem> recentRepos = loggedInUser != null ? recentlyVisitedManager.getHistory(RecentlyVisitedItem.Type.REPOSITORY, loggedInUser) : Collections.<RecentlyVisitedItem>emptyList();
        if (!recentRepos.isEmpty()) {
            final RecentlyVisitedItem visitedItem = recentRepos.get(0);
            // Assumes history items of the REPOSITORY type are RecentlyVisitedRepository
            // instances.
            return ((RecentlyVisitedRepository) visitedItem).getEntity().getName();
        } else if (!getRepositories().isEmpty()) {
            return getRepositories().get(0).getName();
        } else {
            return "";
        }
    }

    /**
     * With no explicit list, filterRepositories visits the repository manager's accessible
     * repositories; the result is cached for the rest of the request.
     */
    public List<RepositoryHandle> getRepositories() {
        if (repositories == null) {
            // initialise the list lazily at the first usage
            repositories = filterRepositories(null);
        }
        return repositories;
    }

    public long getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    @SuppressWarnings({"unchecked"})
    public SearchResultsGroups getResultsGroups() {
        return results;
    }

    public List<SearchMessage> getMessages() {
        return messages;
    }

    /**
     * The current type is absent from the results in the count-only and error paths, and paging
     * then uses a zero total.
     */
    public PagingCalculator getPaging() {
        final SearchResults<?> searchResults = results.getResults().get(type);
        if (searchResults == null) {
            return PagingCalculator.getPagingCalculator(page, 0, RESULT_PER_PAGE);
        } else {
            return PagingCalculator.getPagingCalculator(page, searchResults.getTotalCount(), RESULT_PER_PAGE);
        }
    }

    /**
     * Keeps only running repositories and may stop early at the configured maximum, recording that
     * limit in limitedRepos.
     */
    private List<RepositoryHandle> filterRepositories(@Nullable List<RepositoryHandle> handles) {
        final List<RepositoryHandle> repositories = new ArrayList<RepositoryHandle>();
        final StoppableVisitor<RepositoryHandle> visitor = new StoppableVisitor<RepositoryHandle>() {
            @Override
            public boolean visit(RepositoryHandle handle) {
                if (handle.isRunning()) {
                    repositories.add(handle);
                }

                // When the type limits repository count and the limit is N, the visit stops once N
                // running repositories are collected and limitedRepos becomes N; ignoreReposLimit
                // turns this off.
                if (! ignoreReposLimit && type.isLimitRepositoryCount() && repositories.size() >= FishEyeSysProps.SEARCH_MAX_REPOSITORIES) {
                    limitedRepos = FishEyeSysProps.SEARCH_MAX_REPOSITORIES;
                    return false;
                } else {
                    return true;
                }
            }
        };

        // An explicit list is first filtered by the effective principal's access permission;
        // without a list, repositoryManager.visitAccessibleRepositories supplies the candidates.
        if (handles != null) {
            final Principal effectivePrincipal = userProvider.getEffectivePrincipal();
            final Iterable<RepositoryHandle> filtered = Iterables.filter(handles, new Predicate<RepositoryHandle>() {
                @Override
                public boolean apply(RepositoryHandle input) {
                    return userManager.hasPermissionToAccess(effectivePrincipal, input);
                }
            });

            for (RepositoryHandle handle : filtered) {
                // A false return from the visitor means the limit was reached, so the remaining
                // handles are skipped.
                if (!visitor.visit(handle)) {
                    break;
                }
            }
        } else {
            repositoryManager.visitAccessibleRepositories(visitor);
        }

        return repositories;
    }

    /**
     * Returns the repository by name.<br> A repository that is not found or not running is reported as a search message.
     *
     * @param repoName the repository name
     * @return if repo found, a list with a singletion inside, otherwise add a search message and return an empty list.
     */
    private List<RepositoryHandle> getRepository(String repoName) {
        // A missing repository and a stopped one both add a warning, log it at info level and
        // return an empty list, so the search still runs, over no repositories.
        final RepositoryHandle handle = repositoryManager.getRepository(repoName);
        if (handle == null) {
            final SearchMessage message = new SearchMessage("The repository " + repoName + " was not found.", SearchMessage.MessageStatus.WARNING);
            messages.add(message);
            Logs.APP_LOG.info(message);
            return Collections.emptyList();
        } else if (!handle.isRunning()) {
            final SearchMessage message = new SearchMessage("The repository " + repoName
                    + " is currently not running. Please refer to your system administrator to enable it.", SearchMessage.MessageStatus.WARNING);
            messages.add(message);
            Logs.APP_LOG.info(message);
            return Collections.emptyList();
        }

        return Collections.singletonList(handle);
    }

    /**
     * Logs with the stack trace, shows a warning that names the query, and fills empty groups so
     * the page still renders.
     */
    private String handleError(Throwable e) {
        final String message = "Error while executing the search with '" + query + '\'';
        Logs.APP_LOG.error(message, e);
        messages.add(new SearchMessage(message, SearchMessage.MessageStatus.WARNING));
        generateEmptyPage();
        return ERROR;
    }

    /**
     * Logs the message and its help reference separately, attaches the reference to the displayed
     * message and shows empty groups.
     */
    private String handleTooManyFileException() {
        final String msg = "It appears you have run out of file handles. This problem is easily fixed. Please consult the following Knowledge Base Article to learn how to increase the number of file handles for your OS.";
        final String href = "http://kb.example/x/file-handles";
        Logs.APP_LOG.error(msg);
        Logs.APP_LOG.error(href);
        this.messages.add(new SearchMessage(msg, href, SearchMessage.MessageStatus.WARNING));
        generateEmptyPage();
        return ERROR;
    }


    /**
     * Walks the cause chain; e.g. a RuntimeException wrapping an exception whose message contains
     * "Too many open files" matches.
     */
    private boolean isTooManyFilesException(Throwable e) {
        Throwable current = e;
        while (current != null) {
            if (current.getMessage() != null && current.getMessage().contains("Too many open files")) {
                return true;
            }

            current = current.getCause();
        }

        return false;
    }

    /**
     * Enum constants exposed as getters so view expressions can compare against them.
     */
    public SearchType getFILE_PATHS() {
        return SearchType.FILE_PATHS;
    }

    public SearchType getCHANGESET_COMMENTS() {
        return SearchType.CHANGESET_COMMENTS;
    }

    public SearchType getCHANGESET_DIFFS() {
        return SearchType.CHANGESET_DIFFS;
    }

    public SearchType getCONTENT() {
        return SearchType.CONTENT;
    }

    public SearchType getCOMMITTERS() {
        return SearchType.COMMITTERS;
    }

    public SearchType getREVIEW_DETAILS() {
        return SearchType.REVIEW_DETAILS;
    }

    public SearchType getREVIEW_COMMENTS() {
        return SearchType.REVIEW_COMMENTS;
    }

    public SearchGroup getSOURCE() {
        return SearchGroup.SOURCE;
    }

    public SearchGroup getREVIEWS() {
        return SearchGroup.REVIEWS;
    }

    /** The repository limit that was reached, or 0 if the search was not limited. */
    private int limitedRepos;
    /**
     * When true, the visitor in filterRepositories never stops early and limitedRepos stays 0.
     */
    private boolean ignoreReposLimit;

    public int getLimitedRepos() {
        return limitedRepos;
    }

    public void setIgnoreReposLimit(boolean ignoreReposLimit) {
        this.ignoreReposLimit = ignoreReposLimit;
    }

    /**
     * Null-safe view of the current order, defaulting to relevance.
     */
    public SearchSortOrder getSortOrder() {
        return sortOrder == null ? SearchSortOrder.BY_SCORE : sortOrder;
    }

    public int getSortOrderOrdinal() {
        return getSortOrder().ordinal();
    }

    /**
     * The value must be an exact constant name, or valueOf throws IllegalArgumentException; null
     * or empty resets to ANY_DATE.
     */
    public void setBucket(String timeBucket) {
        if (!Strings.isNullOrEmpty(timeBucket)) {
            this.timeBucket = QuickSearchTimeBucket.valueOf(timeBucket);
        } else {
            this.timeBucket = QuickSearchTimeBucket.ANY_DATE;
        }
    }

    /**
     * Returns the constant name, which setBucket accepts back unchanged.
     */
    public String getTimeBucket() {
        return timeBucket.name();
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public String getUserFilter() {
        return userFilter;
    }

    /**
     * Falls back to the raw filter text when no user matches, and to null when no filter is set.
     */
    public String getUserFilterDisplayName() {
        if (userFilter != null) {
            User user = userManager.getUser(userFilter);
            if (user != null) {
                return user.getDisplayName();
            }
        }
        return userFilter;
    }
}
