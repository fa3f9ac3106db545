/*
 * Decides whether a quick-search query names a changeset and, if so, returns the path of that
 * changeset's page to redirect to. Null means no redirect. Only queries that look like a changeset
 * id are looked up: all digits, 4 to 40 hex digits, or a colon-separated id. The lookup covers
 * every repository in the search scope and asks for the top two changesets. It redirects only when
 * the best match is not ambiguous and meets the exact-id rule for SVN and P4.
 */
package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.crossrepo.ChangesetSearcher;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangesetIdInterceptor implements SearchInterceptor
{
    private final ChangesetSearcher changesetSearcher;

    @Autowired
    public ChangesetIdInterceptor(ChangesetSearcher changesetSearcher)
    {
        this.changesetSearcher = changesetSearcher;
    }

    /**
     * matches() needs the whole string to be digits. A digit-only query of 4 to 40 characters also
     * fits the hex pattern below.
     */
    private static final Pattern SVN_P4_CSID_PATTERN = Pattern.compile("[0-9]+");
    /**
     * 4 to 40 hex digits in either case, so "a1b2" qualifies but "a1b" does not.
     */
    private static final Pattern GIT_HG_CSID_PATTERN = Pattern.compile("^[0-9a-fA-F]{4,40}$");
    /**
     * Two colon-free fields, then 1 to 14 digits, then optionally ":" and more digits, e.g.
     * "a:b:123" or "a:b:123:4".
     */
    private static final Pattern CVS_CSID_PATTERN = Pattern.compile("^([^:]+):([^:]+):(\\d{1,14})(:(\\d+))?$");
    /**
     * For these types, a match whose id differs from the query, such as a longer one sharing
     * digits, is never redirected to.
     */
    private static final EnumSet<ScmType> EXACT_MATCH_CSIDS_SCM_TYPES = EnumSet.of(ScmType.SVN, ScmType.P4);

    @Override
    public String getRedirectPath(final String query, final SearchScope scope)
    {
        if (!Strings.isNullOrEmpty(query) &&
                (SVN_P4_CSID_PATTERN.matcher(query).matches() ||
                        GIT_HG_CSID_PATTERN.matcher(query).matches() ||
                        CVS_CSID_PATTERN.matcher(query).matches()))
        {
            // we only try to search by changeset ID if the search string looks roughly
            // like a changeset ID
            ChangesetQueryBuilder.QueryBuilder queryBuilder = ChangesetQueryBuilder.newCrossRepoBuilder();
            // An empty scope has no repository to search.
            if (scope.getRepositories().isEmpty())
            {
                return null;
            }
            // The search is limited to the names of the scope's repositories.
            queryBuilder.fromTheseRepos(Collections2.transform(scope.getRepositories(), RepositoryHandle.TO_REPO_NAME));

            queryBuilder.withChangeSetId(query);
            // Two results are enough to tell a unique best match from an ambiguous one.
            final List<ChangeSetPair> changesets = changesetSearcher.getTopChangesetsForQuery(queryBuilder, 2);
            final ChangeSetPair bestMatch = Iterables.getFirst(changesets, null);

            if (bestMatch == null)
            {
                return null;
            }

            // For SVN/P4, let's not redirect to a changeset if the ID does not match exactly
            final RepositoryHandle repo = scope.getRepositoryForName(bestMatch.getRepository());
            // The repository is null if the match's name is not found in the scope, and then the
            // exact-id rule is skipped. Example: query "12" in an SVN repository whose best match
            // is "120" gives null.
            if (repo != null &&
                    EXACT_MATCH_CSIDS_SCM_TYPES.contains(repo.getCfg().getRepositoryType()) &&
                    !Objects.equal(bestMatch.getCsid(), query))
            {
                return null;
            }

            // With two results, only redirect if the best match is the single exact match;
            // otherwise the query is ambiguous.
            if (changesets.size() == 2 && (
                    !Objects.equal(bestMatch.getCsid(), query)
                            || Objects.equal(changesets.get(1).getCsid(), query)))
            {
                // Example: query "abcd" with matches abcd1234 and abcd5678 ends here, as do two
                // exact "abcd" matches from different repositories.
                return null;
            }

            // Reached with one match, or with two where only the first equals the query exactly.
            return NavBuilder.changeset(bestMatch.getRepository(), bestMatch.getCsid());
        }

        // Null, empty or non-id-like queries never trigger a lookup.
        return null;
    }
}
