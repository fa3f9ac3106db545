// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the calls the program makes on the service.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

import java.util.List;

/**
 * Declares only the seven calls the program makes. The library's interface has many more, such as
 * adding and changing users and groups and validating session tokens.
 */
public interface CrowdClient {

    User authenticateUser(String username, String password) throws UserNotFoundException, InactiveAccountException,
            ApplicationPermissionException, ExpiredCredentialException, InvalidAuthenticationException, OperationFailedException;

    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context) throws ApplicationAccessDeniedException,
            InactiveAccountException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException;

    User getUser(String name) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
            InvalidAuthenticationException;

    List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults) throws OperationFailedException,
            InvalidAuthenticationException, ApplicationPermissionException;

    List<String> searchGroupNames(SearchRestriction restriction, int startIndex, int maxResults) throws OperationFailedException,
            InvalidAuthenticationException, ApplicationPermissionException;

    List<String> getNamesOfNestedUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException,
            OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    List<String> getNamesOfGroupsForNestedUser(String userName, int startIndex, int maxResults) throws UserNotFoundException,
            OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;
}
