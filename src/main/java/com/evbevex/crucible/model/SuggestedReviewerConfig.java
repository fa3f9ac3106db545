package com.evbevex.crucible.model;

import java.io.Serializable;

/**
 * How a project suggests reviewers: how many at most, and how much lines written in the files
 * (LOC) count for a candidate and open reviews count against one.
 */
public class SuggestedReviewerConfig implements Serializable {
    public static final int DEFAULT_SUGGEST_MAX = 5;
    public static final int DEFAULT_LOC_WEIGHT = 1;
    public static final int DEFAULT_OPEN_WEIGHT = 1;

    private int suggestMax = DEFAULT_SUGGEST_MAX;
    private int suggestLOCWeight = DEFAULT_LOC_WEIGHT;
    private int suggestOpenWeight = DEFAULT_OPEN_WEIGHT;

    public int getSuggestMax() {
        return suggestMax;
    }

    public void setSuggestMax(int suggestMax) {
        this.suggestMax = suggestMax;
    }

    public int getSuggestLOCWeight() {
        return suggestLOCWeight;
    }

    public void setSuggestLOCWeight(int suggestLOCWeight) {
        this.suggestLOCWeight = suggestLOCWeight;
    }

    public int getSuggestOpenWeight() {
        return suggestOpenWeight;
    }

    public void setSuggestOpenWeight(int suggestOpenWeight) {
        this.suggestOpenWeight = suggestOpenWeight;
    }
}
