/*
 * Handles a quick-search request: setters bind the request parameters, then execute resolves the
 * search type and builds the list of running, permitted repositories. It then takes one of four
 * paths. An empty query yields empty result groups. When redirection is enabled, a search
 * interceptor may supply a redirect path. A counts-only request runs every other searcher and
 * returns their totals as JSON. Otherwise the selected searcher fills one page of results, grouped
 * by SearchGroup, and a single matching changeset may trigger a redirect. Notices from repository
 * filtering and failures collect in messages, and any throwable becomes an error result with empty
 * groups.
 */
package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.fecru.search.common.api.SearchGroup;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchResultsGroup;
import com.atlassian.fecru.search.common.api.SearchResultsGroups;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.common.api.Searcher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.fisheye.user.model.RecentlyVisitedRepository;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.json.JSONException;
import org.json.JSONObject;

import static com.evbevex.fisheye.util.StringUtil.emptyIfNull;
import static java.lang.Integer.parseInt;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotEmpty;
import static org.apache.commons.lang.StringUtils.join;

/**
 * Holds state for a single request: fields set by the setters must be in place before execute, and
 * the getters read what execute left behind.
 */
public class QuickSearchAction extends ActionSupport {
    private static final SearchType DEFAULT_FISHEYE_TYPE = SearchType.FILE_PATHS;
    private static final SearchType DEFAULT_CRUCIBLE_TYPE = SearchType.REVIEW_DETAILS;
    /**
     * Page size used by newSearchScope and getPaging: page n covers results from (n-1)*10 to n*10.
     */
    private static final int RESULT_PER_PAGE = 10;
    /**
     * Cap on how many permitted repositories are searched; limitMaxRepositories trims anything
     * beyond it.
     */
    private static final int MAX_REPOSITORIES = FishEyeSysProps.SEARCH_MAX_REPOSITORIES;
    /**
     * Result names used besides INPUT, "success" and "error": a counts-only request ends with
     * SUCCESS_AJAX, and an interceptor match or a single changeset match ends with
     * SUCCESS_REDIRECT.
     */
    private static final String SUCCESS_AJAX = "success-ajax";
    private static final String SUCCESS_REDIRECT = "redirect";

    private String query;
    private SearchType type;
    /**
     * One-based; setPage ignores zero and negative values, so this stays at least 1.
     */
    private int page = 1;
    private String repository;
    private String projectKey;
    private boolean countsOnly = false; // this is more a JSON request
    /**
     * Set through parameter r; interceptors are consulted only when this is true.
     */
    private boolean enableRedirection = false;
    /**
     * Filled either by an interceptor or by redirectToCSRequired, and read through getRedirectPath
     * after a redirect result.
     */
    private String redirectPath;

    /**
     * Groups are added by search or generateEmptyPage and read through getResultsGroups and
     * getPaging.
     */
    private SearchResultsGroups results = new SearchResultsGroups();
    private int totalNumberOfResults = 0;
    /**
     * Fixed at construction, so getTimeTaken measures from instance creation rather than from
     * execute.
     */
    private final long startTime = System.currentTimeMillis();
    private List<RepositoryEngine> repositories;
    /**
     * Notices for the user, filled during repository filtering and error handling and exposed
     * through getMessages.
     */
    private List<SearchMessage> messages = new ArrayList<SearchMessage>(0);

    private String countsOnlyJson;   // this is more of a counts JSON

    /**
     * Keyed by search type and limited to types Licenses allows; built by setSearchers.
     */
    private Map<SearchType, Searcher<?>> searchers;
    /**
     * Stays null if nothing is injected, which execute checks before looping.
     */
    private Collection<SearchInterceptor> searchInterceptors;

    @Resource
    private RepositoryManager repositoryManager;
    @Resource
    private ProjectManager projectManager;
    @Resource
    private UserManager userManager;
    @Resource
    private EffectiveUserProvider userProvider;
    @Resource
    private RecentlyVisitedManager recentlyVisitedManager;
    @Resource
    private RootConfig rootConfig;

    @Resource
    public void setSearchers(Collection<Searcher<?>> searchers) {
        // Rebuilt on each injection. A searcher whose type Licenses rejects is dropped, and a
        // later searcher with the same type replaces an earlier one in the map.
        this.searchers = new HashMap<SearchType, Searcher<?>>(searchers.size());

        for (Searcher<?> searcher : searchers) {
            SearchType searcherType = searcher.getType();
            if (Licenses.isAllowed(searcherType)) {
                this.searchers.put(searcherType, searcher);
            }
        }

      }

    @Resource
    public void setSearchInterceptors(Collection<SearchInterceptor> interceptors) {
        searchInterceptors = interceptors;
    }

    /**
     * Type and repositories are resolved before the empty-query check so the empty page and
     * getRecentOrFirstRepository can use them. handleHint runs before the interceptors so they see
     * the query with any hint removed.
     */
    public String execute() throws Exception {
        try {
            type = getAndCheckType();
            repositories = getSearchableRepositories();
            addRecentlyVisitedRepository();
            if (isEmpty(query)) {
                generateEmptyPage();
                return INPUT;
            }
            // A null list means no project restriction; with a key, the scope holds exactly the
            // project returned for that key.
            List<Project> projectsToSearch = isNotEmpty(projectKey) ? singletonList(projectManager.getProjectByKey(projectKey)) : null;
            handleHint();

            if (enableRedirection && searchInterceptors != null) {
                // Interceptors are asked in collection order, and the first non-null path wins;
                // the rest are not asked.
                for (SearchInterceptor interceptor : searchInterceptors) {
                    String redirectPath = interceptor.getRedirectPath(query);
                    if (redirectPath != null) {
                        this.redirectPath = redirectPath;
                        return SUCCESS_REDIRECT;
                    }
                }
            }

            if (countsOnly) {
                return searchForCountsOnly(repositories, projectsToSearch);
            } else {
                return search(repositories, projectsToSearch); 
            }
        } catch (Throwable e) {
            return isTooManyFilesException(e) ? handleTooManyFileException() : handleError(e);
        }
    }

    /**
     * Adds one empty group per licensed group, scoped to the chosen repository for source and to
     * the project key for reviews.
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
     * A missing type, or one Licenses rejects, falls back to a default chosen by the application
     * mode that AppConfig reports.
     */
    private SearchType getAndCheckType() {
        if (type != null && Licenses.isAllowed(type)) {
            return type;
        }

        return AppConfig.isFishEye() ? DEFAULT_FISHEYE_TYPE : DEFAULT_CRUCIBLE_TYPE;
    }

    /**
     * Runs every registered searcher except the one for the current type with a count-only scope
     * and stores each total under its type name. For example, three searchers with the current
     * type among them give a JSON object with two keys. If one count fails to serialise, it is
     * logged and skipped, and the other counts are still returned.
     */
    private String searchForCountsOnly(List<RepositoryEngine> repositories, List<Project> projects) {
        JSONObject json = new JSONObject();
        for (Map.Entry<SearchType, Searcher<?>> searcherEntry : searchers.entrySet()) {
            final SearchType typeSearcher = searcherEntry.getKey();
            final Searcher<?> searcher = searcherEntry.getValue();
            if(typeSearcher != type) {  // the currently selected search type is not counted
                SearchResults<?> searchResults = searcher.search(query, newSearchScope(true, repositories, projects));
                try {
                    json.put(typeSearcher.getName(), searchResults.getTotalCount());
                } catch (JSONException e) {
                    Logs.APP_LOG.error("Error serializing counts for query: " + query + " - " + e.getMessage(), e);
                }
            }

        }
        countsOnlyJson = json.toString();
        return SUCCESS_AJAX;
    }

    /**
     * Only the current searcher runs; every other registered type gets a zero-count placeholder,
     * so the map has an entry for each type. That same map goes to every licensed group, each with
     * its own scope string, which is empty when unset.
     */
    private String search(List<RepositoryEngine> repositories, List<Project> projects) {
        final Searcher<?> currentSearcher = searchers.get(type);
        SearchScope searchScope = newSearchScope(false, repositories, projects);
        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("About to search using: " + currentSearcher.getType() + " with searcher: " + currentSearcher);
        }
        final SearchResults<?> searchResults = currentSearcher.search(query, searchScope);
        // Holds only the current searcher's total, which redirectToCSRequired and the empty checks
        // rely on.
        totalNumberOfResults = searchResults.getTotalCount();

        Map<SearchType, SearchResults<?>> results = new EnumMap<SearchType, SearchResults<?>>(SearchType.class);

        for(Map.Entry<SearchType, Searcher<?>> searcherEntry : searchers.entrySet()) {
            // Compared by identity, so only the entry for the searcher that actually ran gets the
            // real results.
            if(currentSearcher == searcherEntry.getValue()) {
                results.put(searcherEntry.getKey(), searchResults);
            }
            else {
                results.put(searcherEntry.getKey(), new SearchResults(0));
            }
        }

        Map<SearchGroup, String> currentScopes = ImmutableMap.<SearchGroup, String>builder()
                .put(SearchGroup.REVIEWS, emptyIfNull(projectKey))
                .put(SearchGroup.SOURCE, emptyIfNull(repository))
                .build();
        for (SearchGroup searchGroup : SearchGroup.values()) {
            if (Licenses.isAllowed(searchGroup)) {
                SearchResultsGroup group = new SearchResultsGroup(searchGroup, results, currentScopes.get(searchGroup));
                this.results.addGroup(group);
            }
        }

        if(redirectToCSRequired()) {
            return SUCCESS_REDIRECT;
        }

        return "success";
    }

    /**
     * Sets the redirect path to the changeset when the single result is a changeset whose id matches the query.
     * @return true if a redirect to the changeset is required
     * @throws DbException
     */
        private boolean redirectToCSRequired() throws DbException {
        // The other types hold zero-count placeholders, so the changeset-comments entry can count
        // one only when it was the type searched. Example: query "abc" with exactly one hit
        // redirects to the first repository, in list order, whose revision cache has changeset
        // "abc".
        if(getTotalNumberOfResults() == 1 && Licenses.isAllowed(SearchType.CHANGESET_COMMENTS)) {
            SearchResults<?> csResult = (SearchResults<?>) getResultsGroups().getResults().get(SearchType.CHANGESET_COMMENTS);
            if(csResult.getTotalCount() == 1) {
                String trimmedQuery = query.trim();
                for (RepositoryEngine engine : repositories) {
                    if (engine.getRevisionCache().existsChangeSet(trimmedQuery)) {
                        redirectPath = NavBuilder.changeset(engine.getName(), trimmedQuery);
                        return true;
                    }
                }
            }
        }
        return false;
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
     * An empty name means every handle. A named repository goes through getRepository, which
     * returns an empty list and adds a message when the repository is missing or stopped. Either
     * way the list is then reduced to running, permitted engines and capped.
     */
    private List<RepositoryEngine> getSearchableRepositories() {
        List<RepositoryHandle> searchableRepositories;
        if (isEmpty(repository)) {
            searchableRepositories = repositoryManager.getHandles();
        } else {
           searchableRepositories = getRepository(repository);
        }
        return limitMaxRepositories(securityFilterRepositories(searchableRepositories), MAX_REPOSITORIES);
    }

    /**
     * Records the named repository in the user's history only when both the repository and a
     * logged-in user exist; otherwise nothing is recorded.
     */
    private void addRecentlyVisitedRepository() {
        if (isNotEmpty(repository)) {
            RepositoryHandle currentRepository = repositoryManager.getRepository(repository);
           User loggedInUser = userManager.getUserFor(userProvider.getEffectivePrincipal());
            if (loggedInUser != null && currentRepository != null) {
                recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.REPOSITORY, loggedInUser, currentRepository.getName());
            }
        }
    }

    /**
     * Zero-count entries are made only for registered searchers of this group. Resetting the total
     * keeps the displayed count in line with the empty groups.
     */
    private void generateEmptyResults(SearchGroup group, String scope) {
        Map<SearchType, SearchResults<?>> results = new EnumMap<SearchType, SearchResults<?>>(SearchType.class);
        for(Searcher<?> searcher : searchers.values()) {
            if(searcher.getType().getGroup() == group) {
                results.put(searcher.getType(), new SearchResults(0));  
            }
        }
        totalNumberOfResults = 0;
        this.results.addGroup(new SearchResultsGroup(group,results, scope));
    }

    /**
     * Check for hint in the query. Hint denotes what kind of search should be performed (commits, committers, etc).
     */
    private String handleHint() {
        // The local query shadows the field. Type and query are overwritten only when a hint is
        // found; without one, both stay as the request gave them.
        HintParser hintParser = new HintParser(searchers.values()).parse(query);
        SearchType typeHint = hintParser.getHintType();
        String query = hintParser.getQuery();

        // If user uses hint, we overwrite the search type based on that hint
        if (typeHint != null) {
            type = typeHint;
            this.query = query;
        }
        return query;
    }

    public void setQ(String query) {
        // Trimming keeps surrounding spaces out of the empty check and the changeset lookup; null
        // stays null.
        this.query = (query != null) ? query.trim() : query;
    }

    public void setT(String pageType) {
        // The value is an ordinal into SearchType.values(), so "0" selects the first declared
        // constant. getAndCheckType later replaces any type Licenses rejects.
        type = SearchType.values()[parseInt(pageType)];
    }

    public void setR(boolean enableRedirection) {
        this.enableRedirection = enableRedirection;
    }

    public void setPage(int page) {
        // Keeps the default of 1 for non-positive input, so newSearchScope never computes a
        // negative offset.
        if (page > 0) {
            this.page = page;
        }
    }

    /**
     * Derives the window from the page: page 3 gives from 20 and to 30. Count-only scopes get the
     * same window.
     */
    SearchScope newSearchScope(boolean countOnly, List<RepositoryEngine> repos, List<Project> projects) {
        int from = (page - 1) * RESULT_PER_PAGE;
        int to = page * RESULT_PER_PAGE;
        return new SearchScope(from, to, countOnly, repos, projects);
    }

    public String getQuery() {
        return query;
    }

    public SearchType getType() {
        return type;
    }

    /**
     * Converts milliseconds to seconds, e.g. 1500 ms elapsed gives 1.5.
     */
    public double getTimeTaken() {
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    public void setRepository(String repoName) {
       repository = repoName;
    }

    public String getRepository() {
        return repository;
    }

    /**
     * @return string representing menu entry for item "All my repositories".
     */
    public String getAllReposStar() {
        return "__ALL_REPOS__";
    }

    public void setProject(String projectKey) {
        this.projectKey = projectKey;
    }
    
    public String getProject() {
        return projectKey;
    }

    /**
     * True when the constraint for the current type's group is non-null.
     */
    public boolean isConstrained() {
        return getConstraint() != null;
    }

    public String getConstraint() {
        // Source types are constrained by repository name; every other group is constrained by
        // project key.
        return (getType().getGroup() == SearchGroup.SOURCE) ? getRepository() : getProject();
    }

    /**
     * Prefers the first entry of the user's repository history, which is cast to
     * RecentlyVisitedRepository. It then falls back to the first searchable repository, then to an
     * empty string. Requires execute to have set repositories.
     */
    public String getRecentOrFirstRepository() {
        User loggedInUser = userManager.getUserFor(userProvider.getEffectivePrincipal());
        List<RecentlyVisitedItem> recentRepos = loggedInUser != null ? recentlyVisitedManager.getHistory(RecentlyVisitedItem.Type.REPOSITORY, loggedInUser) : Collections.emptyList();

        if (!recentRepos.isEmpty()) {
            RecentlyVisitedRepository visitedItem = (RecentlyVisitedRepository) recentRepos.get(0);
            return visitedItem.getEntity().getName();
        } else {
            if (!repositories.isEmpty()) {
                return repositories.get(0).getName();
            } else {
                return "";
            }
        }
    }

    public List<RepositoryEngine> getRepositories() {
       return repositories;
    }

    public long getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    public SearchResultsGroups getResultsGroups() {
        return results;
    }

    public List<SearchMessage> getMessages() {
        return messages;
    }

    public PagingCalculator getPaging() {
        // A type with no entry counts as zero results. Example: page 2 with 35 results gives a
        // calculator over 35 items, 10 per page.
        SearchResults<?> searchResults = (SearchResults<?>) results.getResults().get(type);
        if (searchResults == null) {
            return PagingCalculator.getPagingCalculator(page, 0, RESULT_PER_PAGE);
        } else {
            return PagingCalculator.getPagingCalculator(page, searchResults.getTotalCount(), RESULT_PER_PAGE);
        }
    }

    /**
     * Filters out repositories that are not running or not accessible to the current user
     */
    private List<RepositoryEngine> securityFilterRepositories(List<RepositoryHandle> handles) {
        // Running handles the principal may access become engines. Those not fully indexed are
        // still searched, but their names go into one warning.
        List<RepositoryEngine> repositories = new ArrayList<RepositoryEngine>();
        List<String> slurpingRepositories = new ArrayList<String>(0);
        for (RepositoryHandle handle : handles) {
            if (handle.isRunning()) {
                if (userManager.hasPermissionToAccess(userProvider.getEffectivePrincipal(), handle)) {
                    try {
                        // the repository may stop running after the isRunning check
                        if (!handle.getStatus().isDoneFullRepositorySlurp()) {
                            // Only collected for the warning; the engine is still acquired below.
                            slurpingRepositories.add(handle.getName());
                        }
                        repositories.add(handle.acquireEngine());
                    } catch (RepositoryHandle.StateException e) {
                        final SearchMessage message = new SearchMessage("Can't access repository " + handle.getName());
                        messages.add(message);
                        Logs.APP_LOG.info(message.getText() + ", as it is no longer running. Skipping. "+e.getMessage());
                    }
                }
            }
        }
        if (!slurpingRepositories.isEmpty()) {
            // Builds one combined notice: for two repositories a and b it reads Repositories "a",
            // "b" are still indexing. Search results might not be complete.
            messages.add(new SearchMessage(
                    "Repositor" + ExpressionUtil.pluralise("y", "ies", slurpingRepositories.size()) + " "
                            + '"' + join(slurpingRepositories, "\", \"") + '"' + " "
                            + ExpressionUtil.pluralise("is", "are", slurpingRepositories.size())
                            + " still indexing. Search results might not be complete."));
        }
        return repositories;
    }

    /**
     * Filters out unknown/not running repositories
     */
    private List<RepositoryHandle> getRepository(String repoName) {
        // Returns at most one handle. A missing or stopped repository yields an empty list and a
        // message built with the true flag.
        RepositoryHandle handle = repositoryManager.getRepository(repoName);
        if (handle == null) {
            final SearchMessage message = new SearchMessage("The repository " + repoName + " was not found.", true);
            messages.add(message);
            Logs.APP_LOG.info(message);
            return Collections.emptyList();
        } else if (!handle.isRunning()) {
            final SearchMessage message = new SearchMessage("The repository " + repoName + " is currently not running." +
                    " Please refer to your system administrator to enable it.", true);
            messages.add(message);
            Logs.APP_LOG.info(message);
            return Collections.emptyList();
        } else {
            return Collections.singletonList(handle);
        }
    }

    /**
     * Keeps the first maxHandles engines in the order received; for example, a cap of 3 over five
     * engines keeps the first three. The returned list is a subList view of the input.
     */
    private List<RepositoryEngine> limitMaxRepositories(List<RepositoryEngine> repositories, int maxHandles) {
        if (repositories.size() > maxHandles) {
            messages.add(new SearchMessage("Limiting the search to the top " + maxHandles + " repositories by alphabetical order"));
            return repositories.subList(0, maxHandles);
        } else {
            return repositories;
        }
    }

    /**
     * Logs with the stack trace, adds a message quoting the query, and rebuilds empty groups so
     * the error result still has groups to show.
     */
    private String handleError(Throwable e) {
        String message = "Error while executing the search with '" + query + '\'';
        Logs.APP_LOG.error(message, e);
        messages.add(new SearchMessage(message, true));
        generateEmptyPage();
        return "error";
    }


    /**
     * Logs the message and the link separately, attaches both to one user message, and returns the
     * same error result as handleError.
     */
    private String handleTooManyFileException() {
        String message = "It appears you have run out of file handles. This problem is easily fixed. Please consult the following Knowledge Base Article to learn " +
                "how to increase the number of file handles for your OS.";
        String link = "http://kb.example/x/-4AuC";
        Logs.APP_LOG.error(message);
        Logs.APP_LOG.error(link);
        messages.add(new SearchMessage(message, link, true));
        generateEmptyPage();
        return "error";
    }

    private boolean isTooManyFilesException(Throwable e) {
        // Walks the cause chain, so a matching cause several levels down still counts; the loop
        // stops when getCause returns null.
        while (e != null) {
            if (e.getMessage() != null && e.getMessage().contains("Too many open files")) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Expose the enum constants as properties of the action, so anything reading the action can
     * compare them with type and group.
     */
    public SearchType getFILE_PATHS() { return SearchType.FILE_PATHS; }
    public SearchType getCHANGESET_COMMENTS() { return SearchType.CHANGESET_COMMENTS; }
    public SearchType getCHANGESET_DIFFS() { return SearchType.CHANGESET_DIFFS; }
    public SearchType getCONTENT() { return SearchType.CONTENT; }
    public SearchType getCOMMITTERS() { return SearchType.COMMITTERS; }
    public SearchType getREVIEW_DETAILS() { return SearchType.REVIEW_DETAILS; }
    public SearchType getREVIEW_COMMENTS() { return SearchType.REVIEW_COMMENTS; }

    public SearchGroup getSOURCE() { return SearchGroup.SOURCE; }
    public SearchGroup getREVIEWS() { return SearchGroup.REVIEWS;  }
}
