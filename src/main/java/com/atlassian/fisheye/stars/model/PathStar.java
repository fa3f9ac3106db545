/*
 * Shared behaviour of file and directory stars. The name and the link join repository and path
 * with a slash, and existence is judged by the repository alone.
 */
package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a path in a repository: stringKey1 the repository, stringKey2 the path.
 */
public abstract class PathStar extends BaseStarModel {

    protected PathStar() {
    }

    protected PathStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public String getRepName() {
        return getStringKey1();
    }

    public String getPath() {
        return getStringKey2();
    }

    public String getName() {
        // Repository r1 and path src/Main.java give r1/src/Main.java, and the link
        // /browse/r1/src/Main.java.
        return getRepName() + "/" + getPath();
    }

    public String getLink() {
        return "/browse/" + getRepName() + "/" + getPath();
    }

    /**
     * The path is not looked up, so a star on a removed file or directory still counts as
     * existing.
     */
    public boolean targetExists() {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(getRepName()) != null;
    }

}
