package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;

import java.util.List;

/**
 * Something that holds a list of comments: a review (its general comments) or a comment (its
 * replies).
 */
public interface CommentList {
    List<Comment> getComments();

    void addComment(Comment comment);

    void removeComment(Comment comment);

    /**
     * Removes the draft and deleted comments below this one, of the user or of anyone if null.
     */
    void cleanUpComments(User user);

    /**
     * Removes all comments below this one from the database.
     */
    void deleteAllComments();
}
