/*
 * A repository star shows as the repository name and links to that repository's browse page. It
 * exists while the repository manager still returns a repository of that name.
 */
package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a repository: stringKey1 the repository.
 */
public class RepositoryStar extends BaseStarModel {

    protected RepositoryStar() {
    }

    public RepositoryStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public String getRepName() {
        return getStringKey1();
    }

    public String getName() {
        return getRepName();
    }

    public String getLink() {
        return "/browse/" + getRepName();
    }

    /**
     * A null from the repository manager is the only result that makes this star's target count as
     * missing.
     */
    public boolean targetExists() {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(getRepName()) != null;
    }

}
