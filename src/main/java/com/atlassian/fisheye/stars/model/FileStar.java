package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a file: stringKey1 the repository, stringKey2 the path.
 */
public class FileStar extends PathStar {

    protected FileStar() {
    }

    public FileStar(UserLogin user, StarKey key) {
        super(user, key);
    }

}
