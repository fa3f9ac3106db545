/*
 * A committer star names a committer within a repository. It shows as the committer followed by
 * the repository in brackets, and links to the committer's page under that repository.
 */
package com.atlassian.fisheye.stars.model;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.user.UserLogin;

/**
 * A star on a committer of a repository: stringKey1 the repository, stringKey2 the committer.
 */
public class CommitterStar extends BaseStarModel {

    protected CommitterStar() {
    }

    public CommitterStar(UserLogin user, StarKey key) {
        super(user, key);
    }

    public String getRepName() {
        return getStringKey1();
    }

    public String getCommitterName() {
        return getStringKey2();
    }

    public String getName() {
        // Repository rep1 and committer c1 give "c1 (rep1)".
        return getCommitterName() + " (" + getRepName() + ")";
    }

    public String getLink() {
        return "/committer/" + getRepName() + "/" + getCommitterName();
    }

    /**
     * Only the repository is looked up, not the committer, so a star on any committer name counts
     * as existing while the repository manager returns its repository.
     */
    public boolean targetExists() {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(getRepName()) != null;
    }

}
