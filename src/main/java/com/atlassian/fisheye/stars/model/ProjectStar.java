package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a review project: intKey1 the project id, stringKey1 its key.
 */
public class ProjectStar extends BaseStarModel {

    protected ProjectStar() {
    }

    public ProjectStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public Integer getProjectID() {
        return getIntKey1();
    }

    public String getName() {
        return getStringKey1();
    }

    public String getLink() {
        return "/cru/" + getStringKey1();
    }

    public boolean targetExists() {
        return true;
    }

}
