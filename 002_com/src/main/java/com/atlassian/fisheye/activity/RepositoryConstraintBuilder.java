/*
 * Collects stars of mixed types and folds them into one RepositoryConstraints object that says
 * which repositories, paths and committers an activity search should cover. Stars build up in a
 * StarList through addStar and addStars. getActivityItemParams then handles them by type in a
 * fixed order: file, directory, committer, user, then repository. Each step adds to the same
 * shared constraints object. User stars are turned into per-repository committer names through the
 * committer-user mapping manager.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.CommitterStar;
import com.atlassian.fisheye.stars.model.DirectoryStar;
import com.atlassian.fisheye.stars.model.FileStar;
import com.atlassian.fisheye.stars.model.RepositoryStar;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarList;
import com.atlassian.fisheye.stars.model.UserStar;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.MultiMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This builder handles converting a mixed list of different star types (e.g. {@link UserStar},
 * {@link CommitterStar}, {@link FileStar} into a set a {@link RepositoryConstraints} that can be used for searching for activities.
 *
 */
public class RepositoryConstraintBuilder implements StarActivityConstraintBuilder<RepositoryConstraints> {

    private StarList stars = new StarList();
    /**
     * Created once and never reset, so each call to getActivityItemParams adds to this same
     * instance and returns it; a second call returns what both calls added.
     */
    private RepositoryConstraints repositoryConstraints = new RepositoryConstraints();
    private CommitterUserMappingManager committerUserMappingManager;

    public RepositoryConstraintBuilder(CommitterUserMappingManager committerUserMappingManager) {
        this.committerUserMappingManager = committerUserMappingManager;
    }

    @Override
    public RepositoryConstraints getActivityItemParams() throws DbException {
        List<FileStar> fileStars = stars.getStarsOfType(StarManager.StarType.FILE);
        for(FileStar star : fileStars) {
            repositoryConstraints.addPath(star.getRepName(), star.getPath());
        }
        List<DirectoryStar> directoryStars = stars.getStarsOfType(StarManager.StarType.DIRECTORY);
        for(DirectoryStar star : directoryStars) {
            repositoryConstraints.addPath(star.getRepName(), star.getPath());
        }
        List<CommitterStar> committerStars = stars.getStarsOfType(StarManager.StarType.COMMITTER);
        for (CommitterStar star : committerStars) {
            repositoryConstraints.addCommitter(star.getRepName(), star.getCommitterName());
        }
        List<UserStar> userStars = stars.getStarsOfType(StarManager.StarType.USER);
        for(UserStar star : userStars) {
            addUserStar(star);
        }

        // Repository stars are handled last, and including a whole repository clears any paths and
        // committers already recorded for it. For example, a file star on rep "a" followed by a
        // repository star on "a" gives a whole-repository include with no paths.
        List<RepositoryStar> repositoryStars = stars.getStarsOfType(StarManager.StarType.REPOSITORY);
        for(RepositoryStar star : repositoryStars) {
            repositoryConstraints.includeRepository(star.getRepName());
        }
        return repositoryConstraints;
    }

    @Override
    public void addStars(List<Star> stars) {
        this.stars.addStars(stars);
    }

    @Override
    public void addStar(Star star) {
        stars.addStar(star);
    }

    private void addUserStar(UserStar star) throws DbException {
        // Each entry key is treated as a repository name, and its value lists that user's
        // committer names there. Adding each committer also clears the include and exclude
        // whole-repository flags for that repository.
        MultiMap<String, String> repCommitters = committerUserMappingManager.getAllCommittersForUser(star.getFEUsername());
        Iterator<Map.Entry<String,List<String>>> iterator = repCommitters.getEntryIterator();
        while(iterator.hasNext()) {
            Map.Entry<String,List<String>> entry = iterator.next();
            for(String committer : entry.getValue()) {
                repositoryConstraints.addCommitter(entry.getKey(), committer);
            }
        }
    }
}
