/*
 * Renames a permission scheme by id inside a transaction after trimming the new name. It rejects a
 * missing scheme, a blank name, or a name that another scheme already uses. The rename is made by
 * setting the name on the scheme loaded in the transaction, and no separate save call is made
 * here.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.spi.TxCallback;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.fisheye.util.StringUtil;

import javax.annotation.Resource;

import org.springframework.transaction.TransactionStatus;

public class RenamePermSchemeAction extends BaseAction {

    @Resource
    private PermissionManager permissionManager;

    private String newPSName;
    private Integer id;

    public String getNewPSName() {
        return newPSName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setNewPSName(String newPSName) {
        // Surrounding whitespace is trimmed, so "  Dev  " is stored and compared as "Dev". A name
        // of only spaces becomes empty and then fails the blank check in execute.
        if (newPSName != null) {
            newPSName = newPSName.trim();
        }
        this.newPSName = newPSName;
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

				if (StringUtil.nullOrEmpty(newPSName)) {
					addActionError("Permission Scheme name must not be blank.");
					return ERROR;
				}

				// Renaming to the current exact name succeeds with no lookup. Any other name must
				// not already belong to a scheme.
				if (!ps.getName().equals(newPSName)) {
					// check if a scheme with this name has already been created
					PermissionScheme newPS = permissionManager.findPermissionSchemeByName(newPSName);

					if (newPS != null) {
						addActionError("A Permission Scheme with that name exists.");
						return ERROR;
					}

					// set the Scheme's name to be the new name
                    ps.setName(newPSName);
                }

                return SUCCESS;
            }
});
    }
}
