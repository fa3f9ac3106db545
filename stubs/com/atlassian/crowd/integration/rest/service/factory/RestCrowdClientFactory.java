// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// this factory's clients reach no service: they sign nobody in, know no user and list no users or
// groups.
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.service.factory.CrowdClientFactory;

import java.util.Collections;
import java.util.List;

public class RestCrowdClientFactory implements CrowdClientFactory {

    /**
     * The given properties are ignored and the returned client reaches no server, unlike the
     * library's REST client: every sign-in attempt throws, user and membership lookups throw
     * not-found exceptions, and both name searches give empty lists.
     */
    public CrowdClient newInstance(final ClientProperties clientProperties) {
        return new CrowdClient() {
            public User authenticateUser(String username, String password) throws InvalidAuthenticationException {
                throw new InvalidAuthenticationException("No sign-in service is available for " + username);
            }

            public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context) throws ApplicationPermissionException {
                throw new ApplicationPermissionException("No sign-in service is available for " + context.getName());
            }

            public User getUser(String name) throws UserNotFoundException {
                throw new UserNotFoundException(name);
            }

            public List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults) {
                return Collections.emptyList();
            }

            public List<String> searchGroupNames(SearchRestriction restriction, int startIndex, int maxResults) {
                return Collections.emptyList();
            }

            public List<String> getNamesOfNestedUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException {
                throw new GroupNotFoundException(groupName);
            }

            public List<String> getNamesOfGroupsForNestedUser(String userName, int startIndex, int maxResults) throws UserNotFoundException {
                throw new UserNotFoundException(userName);
            }
        };
    }
}
