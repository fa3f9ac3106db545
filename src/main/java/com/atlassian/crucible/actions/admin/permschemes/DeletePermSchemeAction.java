/*
 * Deletes one permission scheme by id inside a transaction. It refuses with an action error when
 * the scheme is missing, when it is the default scheme, or when any project still uses it.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.spi.TxCallback;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.google.common.collect.Iterables;

import javax.annotation.Resource;

import org.springframework.transaction.TransactionStatus;

public class DeletePermSchemeAction extends BaseAction {

    @Resource
    private PermissionManager permissionManager;

    /**
     * Bound from the request, and a null or unknown id ends in the not-found error.
     */
    private Integer id;

    public void setId(final Integer id) {
        this.id = id;
    }

    @Override
    public String execute() throws Exception {
        return txTemplate.execute(new TxCallback<String>() {
            public String doInTransaction(final TransactionStatus status) throws Exception {
              PermissionScheme ps = permissionManager.findPermissionSchemeById(id);

				if (ps == null) {
					addActionError("Could not find Permission Scheme.");
					return ERROR;
				}

				// The checks run in order, and the first one that fails returns ERROR before
				// anything is deleted.
				if (ps.equals(permissionManager.getDefaultPermissionScheme())) {
					addActionError("Not allowed to delete the default Permission Scheme");
					return ERROR;
				}

				Iterable<Project> projects = permissionManager.getProjectsUsingPermissionScheme(ps);
				// Deletion goes ahead only when no project refers to the scheme, and
				// Iterables.isEmpty stops at the first element rather than counting them all.
				if (!Iterables.isEmpty(projects)) {
					addActionError("This Permission Scheme is used by some projects.");
					return ERROR;
				}

				permissionManager.deletePermissionScheme(ps);

				return SUCCESS;
            }
        });
    }
}
