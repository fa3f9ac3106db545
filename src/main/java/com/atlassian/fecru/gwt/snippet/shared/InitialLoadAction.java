package com.atlassian.fecru.gwt.snippet.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * What the snippet page starts with: the review and the lines of its file.
 */
public class InitialLoadAction implements IsSerializable {
    private ReviewGO review;
    private String[] lines;

    /**
     * For GWT serialization.
     */
    public InitialLoadAction() {
    }

    public InitialLoadAction(ReviewGO review, String[] lines) {
        this.review = review;
        this.lines = lines;
    }

    public ReviewGO getReview() {
        return review;
    }

    public String[] getLines() {
        return lines;
    }

}
