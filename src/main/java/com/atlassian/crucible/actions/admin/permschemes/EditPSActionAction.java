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

import javax.annotation.Resource;

/**
 *This is a form that we go to - we don't actually save it in this class..
 */
public class EditPSActionAction extends BaseFormAction {
    @Resource
    private PermissionManager permissionManager;

    /**
     * Built lazily on the first getActionData call, then reused for the rest of this action
     * instance.
     */
    private ActionData actionData;
    private Integer psId;
    private String action;

    public void setPsId(Integer id) {
        this.psId = id;
    }

    public Integer getPsId() {
        return psId;
    }

    public void setAction(String action) {
        this.action = action;
    }


    /**
     * Builds the view of one action from scheme psId, showing which principals grant it. Both
     * action and psId must be set first. If psId names no existing scheme, no principals are
     * shown.
     */
    public ActionData getActionData() {
        if (actionData == null) {
            actionData = new ActionData(UserActionManager.getInstance().getAction(action));
            //lets go and collect all the pa's that will make this action active in this
            PermissionScheme pScheme = permissionManager.findPermissionSchemeById(psId);

            if (pScheme != null) {
                mapPsAction(pScheme, actionData);
            }

        }
        return actionData;
    }



    /**
     * Walks every principal association in the scheme and keeps only those whose action name
     * matches. Users that no longer resolve are dropped silently. Group and role ids are added as
     * stored, with no lookup.
     */
    private void mapPsAction(PermissionScheme ps, ActionData action) {

        // Any matching entry sets the flag, so duplicate entries have no further effect.
        for (AllUserPA pa : ps.getAllUsersPAs()) {
            if (pa.getActionName().equals(action.getName())) {
                action.setAllUsers(true);
            }
        }

        for (AnonymousPA pa : ps.getAnonymousPAs()) {
            if (pa.getActionName().equals(action.getName())) {
                action.setAnonymousUsers(true);
            }
        }
        for (UserPA pa : ps.getUserPAs()) {
            if (pa.getActionName().equals(action.getName())) {
                String userName = pa.getPid();
                User user = userManager.getUser(userName);
                if (user != null) {
                    action.addUser(user);
                }
            }
        }

        for (GroupPA pa : ps.getGroupPAs()) {
            if (pa.getActionName().equals(action.getName())) {
                action.addGroup(pa.getPid());
            }
        }

        for (RolePA pa : ps.getReviewRolePAs()) {
            if (pa.getActionName().equals(action.getName())) {
                action.addRole(pa.getPid());
            }
        }
    }

    /**
     * A display-only form, so no security token is required.
     */
    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        return super.execute();
    }
}
