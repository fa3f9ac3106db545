package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The general or the versioned (inline) comments of a review.
 */
public class Comments {
    public final List<CommentData> comments;
    public final boolean versioned;

    public Comments(List<? extends CommentData> comments) {
        this(comments, false);
    }

    public Comments(List<? extends CommentData> comments, boolean versioned) {
        this.comments = new ArrayList<CommentData>(comments);
        this.versioned = versioned;
    }
}
