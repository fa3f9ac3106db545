package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

/**
 * A star on a quick search: stringKey1 the repository (or all), stringKey2 the query.
 */
public class QuickSearchStar extends BaseStarModel {

    protected QuickSearchStar() {
    }

    public QuickSearchStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public String getName() {
        return getStringKey2();
    }

    public String getLink() {
        return "/qsearch?q=" + FishEyeURLEncoder.uriEncode(getStringKey2());
    }

    public boolean targetExists() {
        return true;
    }

}
