/*
 * Spring component that picks the generator for a people list request. Both kinds of generator
 * receive the same injected review manager and committer mapping manager. They also receive the
 * caller's sort order, activity monitor, current principal and repository list.
 */
package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.TableDisplayData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Chooses the people list generator: all users across the repositories, or the committers of one
 * repository path.
 */
@Component("userListGeneratorFactory")
public class UserListGeneratorFactory {
    private final ReviewManager reviewManager;
    private final CommitterUserMappingManager committerMappingManager;

    /**
     * Spring injects both managers through this constructor; the factory only passes them on to
     * the generators it creates.
     */
    @Autowired
    public UserListGeneratorFactory(ReviewManager reviewManager, CommitterUserMappingManager committerMappingManager) {
        this.reviewManager = reviewManager;
        this.committerMappingManager = committerMappingManager;
    }

    /**
     * @param pi empty for the people of every repository in reps, otherwise the repository path
     */
    public UserListGenerator createUserListGenerator(TableDisplayData.ColumnComparators sortMethod, ActivitySearchMonitor monitor,
                                                     Principal currentUser, FishEyePathInfo pi, List<RepositoryHandle> reps) {
        // A null path info counts as empty, so both cases give the list across reps. A non-empty
        // path gives the generator for that path, which also receives reps.
        if (pi == null || pi.isEmpty()) {
            return new GlobalUserListGenerator(reviewManager, sortMethod, monitor, currentUser, reps, committerMappingManager);
        }
        return new RepUserListGenerator(reviewManager, sortMethod, monitor, currentUser, pi, reps, committerMappingManager);
    }
}
