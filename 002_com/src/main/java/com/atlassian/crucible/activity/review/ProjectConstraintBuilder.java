/*
 * Collects stars and turns them into a ProjectConstraint for activity searches. Stars build up
 * through addStar and addStars. getActivityItemParams then reads the project, review and comment
 * stars: it adds project ids directly, and loads reviews and comments by id, leaving out any that
 * load as null. The constraint object is created once per builder, and every call returns that
 * same instance.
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
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

/**
 * Converts a set of Stars into ActivityItemParams
 */
public class ProjectConstraintBuilder implements StarActivityConstraintBuilder<ProjectConstraint> {
    /**
     * Holds every star added so far; only project, review and comment stars are read from it.
     */
    private StarList stars = new StarList();
    /**
     * Built once with the builder and filled in by getActivityItemParams.
     */
    private ProjectConstraint itemParams = new ProjectConstraint();
    private final ReviewManager reviewManager;

    public ProjectConstraintBuilder(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    @Override
    public ProjectConstraint getActivityItemParams() throws DbException {
        List<ProjectStar> projectStars = stars.getStarsOfType(StarManager.StarType.PROJECT);
        for (ProjectStar projectStar : projectStars) {
            itemParams.addProject(projectStar.getProjectID());
        }
        List<ReviewStar> reviewStars = stars.getStarsOfType(StarManager.StarType.REVIEW);
        for (ReviewStar reviewStar : reviewStars) {
            Review review = reviewManager.getReviewById(reviewStar.getReviewId());
            // Review stars for which getReviewById returns null are left out of the constraint.
            if (review != null) {
                itemParams.addReview(review);
            }
        }
        List<CommentStar> commentStars = stars.getStarsOfType(StarManager.StarType.COMMENT);
        for (CommentStar commentStar : commentStars) {
            Comment comment = DefaultCommentManager.INSTANCE.getById(commentStar.getCommentID());
            // Comment stars whose comment does not load are left out in the same way.
            if (comment != null) {
                itemParams.addComment(DefaultCommentManager.INSTANCE.getById(commentStar.getCommentID()));
            }
        }
        return itemParams;
    }

    @Override
    public void addStars(List<Star> stars) {
        this.stars.addStars(stars);
    }

    @Override
    public void addStar(Star star) {
        this.stars.addStar(star);
    }
}
