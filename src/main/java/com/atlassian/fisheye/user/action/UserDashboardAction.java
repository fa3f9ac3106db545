package com.atlassian.fisheye.user.action;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.view.ReviewsToDo;
import com.evbevex.fisheye.user.UserLogin;

import org.springframework.beans.factory.annotation.Autowired;

public class UserDashboardAction extends BaseUserPageAction {
    private ReviewManager reviewManager;
    private ReviewsToDo reviewsTodo;

    public static final int TODO_PANEL_NUM_REVIEWS = 10;
    /**
     * Stays "normal" unless execute switches it; it must be set before getActivityHandler triggers
     * the stream search.
     */
    private String requestType = "normal";

    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    @Override
    public String execute() throws Exception {
        if (Principal.Anonymous.isAnon(effectiveUserProvider.getEffectivePrincipal())) {
            return "login";
        }

        // The target user is set without a database lookup, so getFeUser and getUserName return
        // the effective user.
        setFeUser(effectiveUserProvider.getEffectiveUser());
        String result = super.execute();
        if ("success".equals(result) && "true".equals(getRequest().getParameter("RSS"))) {
            // Set before building the stream; otherwise the parameters would be built in normal
            // mode with maxItems 0.
            requestType = "rss";
            getActivityHandler();
            return "success-rss";
        }
        if ("success".equals(result) && "true".equals(getRequest().getParameter("activityAjax"))) {
            requestType = "ajax";
            getActivityHandler();
            return "activity-ajax";

        } else {
            return result;
        }
    }

    @Override
    protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
        ActivityItemSearchParams.Builder param = ActivityItemSearchParams.Builder.fromParams(super.getActivityItemSearchParam(view));
        // Only a normal page load gets maxItems 0; RSS and AJAX keep the page size from the base
        // parameters.
        if (requestType.equals("normal"))
        {
            // max items will be used to insert items first time round.
            param.maxItems(0);
        }
        // downstream() is applied in every mode before building.
        return param.downstream().build();
    }

    @Override
    protected String resolveTargetUser() {
        UserLogin userLogin = effectiveUserProvider.getEffectiveUserLogin();
        if (userLogin != null) {
            return userLogin.getUserName();
        }
        return null;
    }

    public ReviewsToDo getReviewsToDo() {
        if (reviewsTodo == null) {
            reviewsTodo = ReviewsToDo.forCurrentUser(effectiveUserProvider, reviewManager, TODO_PANEL_NUM_REVIEWS);
        }

         return reviewsTodo;
    }

    @RequireSecurityToken(false)
    public String initThenExecute() throws Exception {
        // Runs exactly the execute logic, but through a method annotated to need no security
        // token.
        return execute();
    }

}
