package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a directory: stringKey1 the repository, stringKey2 the path.
 */
public class DirectoryStar extends PathStar {

    protected DirectoryStar() {
    }

    public DirectoryStar(UserLogin user, StarKey key) {
        super(user, key);
    }

}
