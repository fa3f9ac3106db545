/*
 * Turns a user's collected stars into a ProjectConstraint. Callers first feed stars in through
 * addStar or addStars, then call getActivityItemParams. That method adds project ids from project
 * stars, loaded Review objects from review stars, and loaded Comment objects from comment stars.
 */
package com.atlassian.crucible.activity.review;

import com.atlassian.fisheye.activity.StarActivityConstraintBuilder;
import com.atlassian.fisheye.stars.StarManager;
import com.atlassian.fisheye.stars.model.CommentStar;
import com.atlassian.fisheye.stars.model.ProjectStar;
import com.atlassian.fisheye.stars.model.ReviewStar;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarList;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

public class ProjectConstraintBuilder implements StarActivityConstraintBuilder<ProjectConstraint> {
    private StarList stars = new StarList();
    /**
     * A single constraint instance is built up and returned by every call to
     * getActivityItemParams. A second call adds all star-derived entries to the same object again
     * instead of starting fresh.
     */
    private ProjectConstraint itemParams = new ProjectConstraint();
    private final ReviewManager reviewManager;
    private final CommentManager commentManager;

    public ProjectConstraintBuilder(ReviewManager reviewManager, CommentManager commentManager) {
        this.reviewManager = reviewManager;
        this.commentManager = commentManager;
    }
    
    public ProjectConstraint getActivityItemParams() throws DbException {
        // Project stars need no database lookup; their id is added directly.
        List<ProjectStar> projectStars = this.stars.getStarsOfType(StarManager.StarType.PROJECT);
        for (ProjectStar star : projectStars) {
            itemParams.addProject(star.getProjectID());
        }

        List<ReviewStar> reviewStars = this.stars.getStarsOfType(StarManager.StarType.REVIEW);
        for (ReviewStar star: reviewStars) {
            Review byId = reviewManager.getReviewById(star.getReviewId());
            // Stars pointing at reviews that can no longer be loaded are dropped without error.
            if(byId != null) {
                itemParams.addReview(byId);
            }
        }

        List<CommentStar> commentStars = this.stars.getStarsOfType(StarManager.StarType.COMMENT);
        for (CommentStar star: commentStars) {
            Comment comment = commentManager.getById(star.getCommentID());
            // Starred comments that no longer load are skipped in the same way.
            if(comment != null) {
                itemParams.addComment(commentManager.getById(star.getCommentID()));
            }
        }

        return itemParams;
    }

    /**
     * Stars may arrive in any mix of types; they are separated by type only when
     * getActivityItemParams runs.
     */
    public void addStars(List<Star> stars) {
        this.stars.addStars(stars);
    }

    public void addStar(Star star) {
        this.stars.addStar(star);
    }
}
