/*
 * Counts a project's open reviews into four age ranges once, in the constructor, against the clock
 * at that moment. getBuckets pairs each count with its label by index, and getTotal sums the
 * counts. Later calls return the same counts however much time passes.
 */
package com.atlassian.crucible.actions.project;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The open reviews of a project counted by age: under a day, under a week, under a month, older.
 */
public class ReviewAgeBuckets {
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Exclusive upper bounds, matched to LABELS by index; with Long.MAX_VALUE as the last bound,
     * any realistic age lands in the last bucket at worst.
     */
    private static final long[] LIMITS = {DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE};
    private static final String[] LABELS = {"< 1 day", "1 - 7 days", "7 - 30 days", "> 30 days"};

    private final int[] counts = new int[LIMITS.length];

    public ReviewAgeBuckets(Project project, ReviewManager reviewManager) {
        State[] openStates = StateManager.INSTANCE.getOpenStates();
        String[] stateNames = new String[openStates.length];
        for (int i = 0; i < openStates.length; i++) {
            stateNames[i] = openStates[i].getName();
        }
        long now = System.currentTimeMillis();
        Collection<Review> reviews = reviewManager.getReviewsInStates(project, stateNames);
        for (Review review : reviews) {
            Long created = review.getCreateDateTime();
            // A review with no creation time counts as age 0, so under a day; a creation time in
            // the future gives a negative age, which also goes to bucket 0.
            long age = created == null ? 0 : now - created;
            int i = 0;
            // Stops at the first bound the age is below: 3 days passes DAY but not 7 * DAY, so i
            // is 1, "1 - 7 days"; an age of exactly one day also lands there.
            while (age >= LIMITS[i]) {
                i++;
            }
            counts[i]++;
        }
    }

    public List<Bucket> getBuckets() {
        List<Bucket> buckets = new ArrayList<Bucket>();
        for (int i = 0; i < counts.length; i++) {
            buckets.add(new Bucket(LABELS[i], counts[i]));
        }
        return buckets;
    }

    public int getTotal() {
        int total = 0;
        for (int count : counts) {
            total += count;
        }
        return total;
    }

    public static class Bucket {
        private final String label;
        private final int count;

        Bucket(String label, int count) {
            this.label = label;
            this.count = count;
        }

        public String getLabel() {
            return label;
        }

        public int getCount() {
            return count;
        }
    }
}
