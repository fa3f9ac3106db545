package com.atlassian.crucible.activity.review;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The review activity a user follows through stars, by project: whole projects, or single
 * reviews and comments within a project.
 */
public class ProjectConstraint {

    /** What is followed within one project. */
    public static class ProjectConstraintItem {
        private boolean wholeProject;
        private final Set<Integer> reviews = new LinkedHashSet<Integer>();
        private final List<Comment> comments = new ArrayList<Comment>();

        public boolean isWholeProject() {
            return wholeProject;
        }

        /** @return the ids of the followed reviews */
        public Set<Integer> getReviews() {
            return reviews;
        }

        public List<Comment> getComments() {
            return comments;
        }
    }

    private final Map<Integer, ProjectConstraintItem> projects = new LinkedHashMap<Integer, ProjectConstraintItem>();

    private ProjectConstraintItem item(Integer projectId) {
        ProjectConstraintItem item = projects.get(projectId);
        if (item == null) {
            item = new ProjectConstraintItem();
            projects.put(projectId, item);
        }
        return item;
    }

    public void addProject(Integer projectId) {
        item(projectId).wholeProject = true;
    }

    public void addReview(Review review) {
        item(review.getProject().getId()).reviews.add(review.getId());
    }

    /** Follows a comment, and through it its review. */
    public void addComment(Comment comment) {
        Review review = comment.getReview();
        ProjectConstraintItem item = item(review.getProject().getId());
        item.comments.add(comment);
        item.reviews.add(review.getId());
    }

    public Set<Integer> getProjectIds() {
        return projects.keySet();
    }

    public ProjectConstraintItem getConstraintsForProject(Integer projectId) {
        return projects.get(projectId);
    }
}
