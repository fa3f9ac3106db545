/*
 * Copies the given reviewers into its own list in the collection's iteration order, so later
 * changes to that collection don't show here.
 */
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The reviewers of a review.
 */
public class Reviewers {
    public final List<ReviewerData> reviewer;

    public Reviewers(Collection<ReviewerData> reviewer) {
        this.reviewer = new ArrayList<ReviewerData>(reviewer);
    }
}
