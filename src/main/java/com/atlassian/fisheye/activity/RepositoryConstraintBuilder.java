/*
 * Turns a collection of stars into RepositoryConstraints. addStar and addStars gather stars into a
 * StarList, and getActivityItemParams walks that list by star type. File and directory stars
 * become paths, committer stars become committers, user stars become every committer mapped to
 * that user in each repository plus the user name itself, and repository stars include the whole
 * repository. Every result is added to a single constraints object owned by the builder, and a
 * DbException from the committer mapping lookup propagates to the caller.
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
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Takes a StarList and creates the associated RepositoryConstraints
 */
public class RepositoryConstraintBuilder implements StarActivityConstraintBuilder<RepositoryConstraints> {
    private StarList stars = new StarList();
    /**
     * Created once per builder. Each call to getActivityItemParams adds into this same instance
     * and returns it, so a second call adds all stars again to the object already handed out.
     */
    private RepositoryConstraints repositoryConstraints = new RepositoryConstraints();
    private CommitterUserMappingManager committerUserMappingManager;

    public RepositoryConstraintBuilder(CommitterUserMappingManager committerUserMappingManager){
        this.committerUserMappingManager = committerUserMappingManager;
    }
    
    @Override
    public RepositoryConstraints getActivityItemParams() throws DbException {
        // File and directory stars both go through addPath with their repository name, so the
        // resulting constraints don't tell a starred file from a starred directory.
        List<FileStar> fileStars = stars.getStarsOfType(StarManager.StarType.FILE);
        for (FileStar star : fileStars) {
            repositoryConstraints.addPath(star.getRepName(), star.getPath());
        }

        List<DirectoryStar> directoryStars = stars.getStarsOfType(StarManager.StarType.DIRECTORY);
        for (DirectoryStar star : directoryStars) {
            repositoryConstraints.addPath(star.getRepName(), star.getPath());
        }

        List<CommitterStar> committerStars = stars.getStarsOfType(StarManager.StarType.COMMITTER);
        for (CommitterStar star : committerStars) {
            repositoryConstraints.addCommitter(star.getRepName(), star.getCommitterName());
        }

        List<UserStar> userStars = stars.getStarsOfType(StarManager.StarType.USER);
        for (UserStar star : userStars) {
            addUserStar(star);
        }

        // Repository stars are applied last, after the paths and committers for the same
        // repository have been added.
        List<RepositoryStar> repositoryStars = stars.getStarsOfType(StarManager.StarType.REPOSITORY);
        for (RepositoryStar star : repositoryStars) {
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
        this.stars.addStar(star);
    }

    private void addUserStar(UserStar star) throws DbException {
        // Keys are the repository names passed to addCommitter, and values are the committer names
        // in that repository. A user with no mappings yields an empty map, so only the addUser
        // call below has any effect.
        Multimap<String,String> repCommitters = committerUserMappingManager.getAllCommittersForUser(star.getFEUsername());
        for (Map.Entry<String, Collection<String>> entry : repCommitters.asMap().entrySet()) {
            for (String committer : entry.getValue()) {
                repositoryConstraints.addCommitter(entry.getKey(), committer);
            }
        }
        // also add the user itself, to catch cases where the committer
        // name is the same as the FishEye user name
        repositoryConstraints.addUser(star.getFEUsername());
    }
}
