/*
 * Runs quick searches against a repository scanned once for the whole class by the
 * ScannedRepositoryInstance rule. Each search goes to the QuickSearchService bean with a scope of
 * that one repository and a single search type, and `only` asserts that exactly one hit came back.
 * The interceptor tests gather every SearchInterceptor bean from the same context and compare
 * their redirect paths. A thread disposer is pushed before each test and popped after it, so
 * searches always run inside one.
 */
package com.atlassian.fecru.search.common;

import com.atlassian.fecru.search.changesets.ChangesetResult;
import com.atlassian.fecru.search.common.api.QuickSearchService;
import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.search.content.ContentResult;
import com.atlassian.fecru.search.diffs.DiffResult;
import com.atlassian.fecru.search.filepaths.FilePathResult;
import com.atlassian.fecru.search.users.CommitterSearchResult;
import com.atlassian.fisheye.quicksearch.action.SearchInterceptor;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The quick-search searchers the context collects, answering from the
 * indexes a Git scan wrote (changesets and paths, content and diff text), and
 * the interceptor that sends a typed changeset id to its page. The quick-search action offers
 * these types only under a licence, so the searches start behind that check, at the service the
 * action calls, on a request thread's disposer as the web filter gives it.
 */
public class DefaultQuickSearchServiceTest {

    /**
     * Static, so the scan and its indexes are built once and read by every test; no test changes
     * the repository.
     */
    @ClassRule
    public static final ScannedRepositoryInstance FE = new ScannedRepositoryInstance();

    @Before
    public void pushDisposer() {
        // Popped again in the `@After` method, so the disposer stack is the same for each test.
        Disposer.pushThreadInstance();
    }

    @After
    public void popDisposer() {
        Disposer.popThreadInstance();
    }

    @Test
    public void commitMessagePathAndCommitterAreFound() {
        ChangesetResult commit = (ChangesetResult) only(search(SearchType.CHANGESET_COMMENTS, "second", false));
        // The author may carry a " <email>" suffix; the regex drops everything from the first "
        // <", leaving the name.
        assertEquals("bob", commit.getAuthor().replaceAll(" <.*", ""));
        assertTrue(commit.getComment(), commit.getComment().startsWith("second"));
        assertEquals(ScannedRepositoryInstance.REPOSITORY_NAME, commit.getRepository());

        FilePathResult path = (FilePathResult) only(search(SearchType.FILE_PATHS, "Hello", false));
        assertEquals("src/Hello.java", path.getLogicalPath());

        CommitterSearchResult committer = (CommitterSearchResult) only(search(SearchType.COMMITTERS, "bob", false));
        assertTrue(committer.getCommitter(), committer.getCommitter().startsWith("bob"));
    }

    @Test
    public void fileContentAndDiffTextAreFound() {
        ContentResult content = (ContentResult) only(search(SearchType.CONTENT, "Hello", false));
        assertEquals("src/Hello.java", content.getPath().getPath());

        // only the second commit added the line with "hi"
        DiffResult diff = (DiffResult) only(search(SearchType.CHANGESET_DIFFS, "hi", false));
        assertTrue(diff.getComment(), diff.getComment().startsWith("second"));
    }

    @Test
    public void countOnlyGivesTheTotalWithoutHits() {
        // With countOnly the service still fills the total (2 paths match "readme") but returns an
        // empty hit list.
        SearchResults<? extends SearchResult> counted = search(SearchType.FILE_PATHS, "readme", true);
        assertEquals(2, counted.getTotalCount());
        assertTrue(counted.getResults().isEmpty());
    }

    @Test
    public void changesetIdTypedInTheBoxLeadsToTheChangeset() {
        String csid = ((ChangesetResult) only(search(SearchType.CHANGESET_COMMENTS, "second", false))).getCsid();
        SearchScope scope = SearchScope.builder().withRepositories(Collections.singletonList(FE.getHandle())).build();
        List<String> paths = new ArrayList<String>();
        // Each interceptor is asked twice, so the two-element expected list only matches when the
        // context holds exactly one interceptor.
        for (SearchInterceptor interceptor : FE.getContext().getBeansOfType(SearchInterceptor.class).values()) {
            paths.add(interceptor.getRedirectPath(csid, scope));
            paths.add(interceptor.getRedirectPath("readme", scope));
        }
        // The changeset id maps to that changeset's page, while "readme" is not an id and gives
        // null.
        assertEquals(Arrays.asList(NavBuilder.changeset(ScannedRepositoryInstance.REPOSITORY_NAME, csid), null), paths);
    }

    @Test
    public void changesetIdSearchedInNoRepositoryLeadsNowhere() {
        String csid = ((ChangesetResult) only(search(SearchType.CHANGESET_COMMENTS, "second", false))).getCsid();
        // An empty repository list leaves nothing to resolve the id in, so every interceptor must
        // return null.
        SearchScope none = SearchScope.builder().withRepositories(Collections.<RepositoryHandle>emptyList()).build();
        for (SearchInterceptor interceptor : FE.getContext().getBeansOfType(SearchInterceptor.class).values()) {
            assertNull(interceptor.getRedirectPath(csid, none));
        }
    }

    private static SearchResults<? extends SearchResult> search(SearchType type, String query, boolean countOnly) {
        QuickSearchService service = FE.getContext().getBean(QuickSearchService.class);
        // Highlights are on as in the action's own search, and countOnly is passed straight
        // through to the scope.
        SearchScope scope = SearchScope.builder().withTo(10).withRepositories(Collections.singletonList(FE.getHandle()))
                .withHighlights(true).withCountOnly(countOnly).build();
        // Only one type is requested, so the first group returned is that type's results.
        return service.search(query, scope, Collections.singleton(type)).iterator().next();
    }

    private static SearchResult only(SearchResults<? extends SearchResult> results) {
        // The hits are the failure message, so a wrong count shows what matched; the total and the
        // list size are checked separately because a count-only search can have one without the
        // other.
        assertEquals(results.getResults().toString(), 1, results.getTotalCount());
        assertEquals(1, results.getResults().size());
        return results.getResults().get(0);
    }
}
