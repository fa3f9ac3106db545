package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a review comment: intKey1 the comment id, stringKey1 its review's permaid.
 */
public class CommentStar extends BaseStarModel {

    protected CommentStar() {
    }

    public CommentStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public Integer getCommentID() {
        return getIntKey1();
    }

    public String getName() {
        return getStringKey1();
    }

    public String getLink() {
        return "/cru/" + getStringKey1() + "#c" + getCommentID();
    }

    public boolean targetExists() {
        return true;
    }

}
