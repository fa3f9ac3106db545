/*
 * Configures the base user-finder Ajax action to search the UserDAO.UserSet.ALL_ACTIVE set of
 * users.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.actions.BaseUserFinderAjaxAction;
import com.atlassian.fecru.user.UserDAO;

public class ActiveUserFinderAjaxAction extends BaseUserFinderAjaxAction
{
    public ActiveUserFinderAjaxAction()
    {
        super(UserDAO.UserSet.ALL_ACTIVE);
    }
}
