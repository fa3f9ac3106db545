/*
 * Answers user quick-search queries with one page of users whose text starts with the query.
 * Anonymous callers get an empty result with a total of zero when neither anonymous-access flag in
 * the root config is set. The two-argument search covers all active users. The three-argument form
 * fetches matches, drops the first scope.from() of them, and maps each remaining user to a result
 * holding its id, username, display name and email.
 */
package com.atlassian.fecru.search.quicknav;

import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quick Search for users.
 */
@Component
public class UserSearcher implements QuickSearcher<UserSearchResult>
{
  private final UserManager userManager;
  private final RootConfig rootConfig;
  private final EffectiveUserProvider effectiveUserProvider;

  @Autowired
  public UserSearcher(UserManager userManager, RootConfig rootConfig, EffectiveUserProvider effectiveUserProvider)
  {
    this.userManager = userManager;
    this.rootConfig = rootConfig;
    this.effectiveUserProvider = effectiveUserProvider;
  }

  public SearchResults<UserSearchResult> search(String query, SearchScope scope)
  {
    return search(query, scope, UserDAO.UserSet.ALL_ACTIVE);
  }

  public SearchResults<UserSearchResult> search(String query, SearchScope scope, UserDAO.UserSet userSet)
  {
    // The empty result needs all three conditions, so an anonymous caller can still search when
    // either kind of anonymous access is allowed.
    if (!rootConfig.isAnonAccessAllowed() && !rootConfig.isCruAnonAccessAllowed() && effectiveUserProvider.isAnonymous())
    {
      return new SearchResults<UserSearchResult>(0, SearchType.USERS);
    }
    // Up to scope.to() users are fetched, and the page is the tail starting at scope.from(), which
    // is empty when no more than scope.from() users are fetched.
    final List<User> matchingUsers = userManager.getUsersWithTextPrefix(query, userSet, scope.to());
    // Math.min keeps subList from throwing when fewer users come back than scope.from(). For
    // example, from=10 with 15 users fetched gives indexes 10 to 15, which is 5 results. Guava's
    // Lists.transform returns a view that converts each user when the view is read.
    final List<UserSearchResult> result = Lists.transform(matchingUsers.subList(Math.min(scope.from(), matchingUsers.size()), matchingUsers.size()),
            new Function<User, UserSearchResult>()
            {
              public UserSearchResult apply(final User user)
              {
                return new UserSearchResult(user.getId(), user.getUsername(), user.getDisplayName(), user.getEmail());
              }
            });
    // The total is the number of users fetched, not a count of every user that could match.
    return new SearchResults<UserSearchResult>(matchingUsers.size(), result, getType());
  }

  public SearchType getType()
  {
    return SearchType.USERS;
  }

}
