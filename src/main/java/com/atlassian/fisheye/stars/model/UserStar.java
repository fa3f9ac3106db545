package com.atlassian.fisheye.stars.model;

import com.atlassian.fisheye.stars.StarManager;
import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a user: stringKey1 the user name.
 */
public class UserStar extends BaseStarModel {

    protected UserStar() {
    }

    public UserStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    /**
     * @return an unsaved star on the user, for following a user's own activity
     */
    public static UserStar forUser(String username) throws StarInvalidKeyException {
        StarKey key = new StarKey(StarManager.StarType.USER.getName(), username, null, null, null, null,
                null, null, null, null, null, null, null);
        StarFactory.validate(StarManager.StarType.USER, key);
        UserStar star = new UserStar();
        star.setItemType(key.getItemType());
        star.setStringKey1(username);
        return star;
    }

    public String getFEUsername() {
        return getStringKey1();
    }

    public String getName() {
        return getFEUsername();
    }

    public String getLink() {
        return "/user/" + getFEUsername();
    }

    public boolean targetExists() {
        return true;
    }
}
