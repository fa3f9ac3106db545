package com.atlassian.fisheye.stars.tags;

import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.Star;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.user.UserLogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Star helpers for pages.
 */
public class StarWebUtil {

    /**
     * @return the stars of the user for display, none for an anonymous visitor
     */
    public static List<StarData> getLoggedInUsersStars(UserLogin user) {
        if (user == null) {
            return Collections.emptyList();
        }
        StarManager starManager = (StarManager) SpringContext.getComponent("starManager");
        List<StarData> result = new ArrayList<StarData>();
        for (Star star : starManager.getStarsForUser(user.getUserName())) {
            result.add(new StarData(star));
        }
        return result;
    }
}
