/*
 * Home page for the signed-in user. The target user is the effective login, anonymous callers get
 * the "login" result, and the user's stars are loaded before the base execute runs. As on the
 * anonymous page, an RSS or activityAjax request builds the activity stream first and picks its
 * own result. The stream searches downstream of the base search parameters.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.tags.StarData;
import com.atlassian.fisheye.stars.tags.StarWebUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.PreferenceManager;

import java.util.List;

import javax.annotation.Resource;

public class UserHomePageAction extends BaseUserPageAction
{
    @Resource
    private StarManager starManager;

    private boolean showStars = false;

    private List<StarData> allStars;

    /**
     * Upper bound on how many stars getTopStars returns.
     */
    private static final int MAX_ACCORDIAN_STARS = 20;

    @Override
    public String execute() throws Exception
    {
        if (Principal.Anonymous.isAnon(effectiveUserProvider.getEffectivePrincipal()))
        {
            return "login";
        }
        // Stars are loaded before super.execute so the star getters have data. getTopStars and
        // getNumStars rely on this having run, since allStars starts unset.
        allStars = StarWebUtil.getLoggedInUsersStars(userManager.getCurrentUser(getRequest()));

        String result = super.execute();
        if ("success".equals(result) && "true".equals(getRequest().getParameter("RSS"))) {
            getActivityHandler();
            return "success-rss";
        }
        if ("success".equals(result) && "true".equals(getRequest().getParameter("activityAjax"))) {
            getActivityHandler();
            return "activity-ajax";
        }
        return result;
    }

    public String updateStars()
    {
        allStars = StarWebUtil.getLoggedInUsersStars(userManager.getCurrentUser(getRequest()));
        return "success";
    }


    @Override
    protected ActivityItemSearchParams getActivityItemSearchParam(final String view)
    {
        // Starts from the base parameters and marks the search as downstream.
        return ActivityItemSearchParams.Builder.fromParams(super.getActivityItemSearchParam(view)).downstream().build();
    }


    /**
     * Will consider the current principal to determine the target user.
     */
    protected String resolveTargetUser()
    {
        final UserLogin userLogin = effectiveUserProvider.getEffectiveUserLogin();
        if (userLogin != null)
        {
            return userLogin.getUserName();
        }
        return null;
    }

    public List<StarData> getAllStars()
    {
        return allStars;
    }

    public boolean getIncludeUser()
    {
        return PreferenceManager.getPreferences(getRequest()).isIncludeUserOnHome();
    }

    public boolean isShowStars()
    {
        return showStars;
    }

    public void setShowStars(final boolean showStars)
    {
        this.showStars = showStars;
    }

    public List<StarData> getTopStars()
    {
        // Returns the first stars in list order, up to 20. For example, 35 stars gives the first
        // 20, and 5 gives all 5.
        return allStars.subList(0, Math.min(allStars.size(), MAX_ACCORDIAN_STARS));
    }

    public int getNumStars()
    {
        return allStars.size();
    }
}
