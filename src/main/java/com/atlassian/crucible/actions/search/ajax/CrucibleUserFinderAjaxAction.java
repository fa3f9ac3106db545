/*
 * Reuses the shared user-finder action, restricted to the Crucible user set passed to its
 * constructor.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.BaseUserFinderAjaxAction;
import com.atlassian.fecru.user.UserDAO;

public class CrucibleUserFinderAjaxAction extends BaseUserFinderAjaxAction {
    public CrucibleUserFinderAjaxAction() {
        super(UserDAO.UserSet.CRUCIBLE);
    }

}
