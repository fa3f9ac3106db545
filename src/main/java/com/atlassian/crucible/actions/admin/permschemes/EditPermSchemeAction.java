/*
 * Builds the read-only view of a permission scheme for editing. execute loads the scheme's name by
 * id. getActions lists every known user action together with the principals that the scheme grants
 * it to, sorted by display name. Both look the scheme up by the id given to setId, so the id must
 * be set first. A missing scheme is logged and gives an empty name or an empty action list.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;
import com.evbevex.fisheye.logging.Logs;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class EditPermSchemeAction extends BaseFormAction {
    @Resource
    private PermissionManager permissionManager;

    private String name;
    private Integer id;
    private List<ActionData> actions;

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }


    /**
     * String.compareTo is case-sensitive, so a display name "Zap" sorts before "abc".
     */
    private static Comparator<ActionData> actionDataComparator = new Comparator<ActionData>() {
        public int compare(final ActionData o1, final ActionData o2) {
            return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
    };

    public List<ActionData> getActions() {
        // The list is cached after the first successful build. When the scheme is missing nothing
        // is cached, so each call repeats the lookup and logs the error again.
        if (actions == null) {
            PermissionScheme ps = permissionManager.findPermissionSchemeById(id);
            if (ps != null) {
                actions = new LinkedList<ActionData>(mapPsActions(ps));
            } else {
                Logs.APP_LOG.error("Permission Scheme not found: " + id);
                return Collections.emptyList();
            }
            Collections.sort(actions, actionDataComparator);
        }
        return actions;
    }

    /**
     * Get the Permissions in a PermissionScheme as a collection of ActionData
     */
    private Collection<ActionData> mapPsActions(final PermissionScheme ps) {
        // Every known action gets an entry even when nothing grants it, so the page shows all
        // actions. The LinkedHashMap keeps them in the order UserActionManager lists them until
        // getActions sorts them.
        Map<String, ActionData> actionMap = new LinkedHashMap<String, ActionData>();
        for (UserActionManager.Action action : UserActionManager.getInstance().getActions()) {
            actionMap.put(action.getName(), new ActionData(action));
        }

        for (AllUserPA pa : ps.getAllUsersPAs()) {
            ActionData ad = actionMap.get(pa.getActionName());
            // A grant that names an action UserActionManager does not list is skipped.
            if (ad != null) {
                ad.setAllUsers(true);
            }
		}

		for (AnonymousPA pa : ps.getAnonymousPAs()) {
            ActionData ad = actionMap.get(pa.getActionName());
			if (ad != null) {
				ad.setAnonymousUsers(true);
			}
		}

		for (UserPA pa : ps.getUserPAs()) {
            ActionData ad = actionMap.get(pa.getActionName());
			if (ad != null) {
				String userName = pa.getPid();
				User user = userManager.getUser(userName);
				// A user grant whose name no longer resolves to a user is left out of the view and
				// logged as a warning, rather than failing the page.
				if (user != null) {
					ad.addUser(user);
				} else {
                    Logs.APP_LOG.warn("User " + userName + " referenced in permission scheme " + ps.getName() + " was not found.");
				}
			}
		}

		for (GroupPA pa : ps.getGroupPAs()) {
            ActionData ad = actionMap.get(pa.getActionName());
			if (ad != null) {
				ad.addGroup(pa.getPid());
			}
		}

		for (RolePA pa : ps.getReviewRolePAs()) {
            final ActionData ad = actionMap.get(pa.getActionName());
			if (ad != null) {
				ad.addRole(pa.getPid());
			}
		}

		// This is a live view of the map's values; getActions copies it into a LinkedList before
		// sorting.
		return actionMap.values();
	}

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // name is filled only here, so getName returns null until execute has run.
        PermissionScheme ps = permissionManager.findPermissionSchemeById(id);
        if (ps != null) {
            name = ps.getName();
        } else {
            Logs.APP_LOG.error("Permission Scheme not found: " + id);
            name = "";
        }
        return super.execute();
    }
}
