/*
 * Builds a distribution sparkline from a stream of review state-change records. The anonymous
 * LogRecordProcessor receives records through handle and groups consecutive records by review id.
 * When a review's run ends, it loads the review and counts the subclass-supplied attribute value,
 * but only if includeReview accepted at least one of that review's records. afterFinalRecord
 * flushes the last review; getData then folds the counts into 30 buckets, and getSummary gives the
 * mean attribute value. Records must arrive grouped by review id, because a review whose records
 * form separate runs is counted once per run.
 */
package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.reports.DistributionSparkLineCreator;
import com.evbevex.crucible.reports.SparkLineCreator;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Date;

/**
 * Subclasses of this class will generate a sparkline chart by calculating the number of reviews
 * found with shared attribute values (e.g. number of reviews found between 0 and 10 minutes long, or 11 and 20 minutes).
 * <p/>
 * Subclasses must implement methods to return individual values for the calculation, and to determine
 * if individual reviews must be included.
 */
public abstract class PerReviewSparklineCalculator extends BaseSparklineCalculator {

    /**
     * Called for each record of the current review until it first returns true; a single true is
     * enough to count the review.
     */
    protected abstract boolean includeReview(StateChangeLog log);

    /**
     * The returned value is counted in the distribution and summed into the average.
     */
    protected abstract int getReviewAttribute(Review review);

    public PerReviewSparklineCalculator(Date from, Date to, ReviewManager reviewManager) {
        super(from, to);
        this.reviewManager = reviewManager;
    }

    protected SparkLineCreator getCreator() {
        return new DistributionSparkLineCreator();
    }

    /**
     * reviewManager is read only inside processReview, so the constructor has assigned it before
     * any record is handled, even though this initializer runs first.
     */
    private LogRecordProcessor processor = new LogRecordProcessor() {
        private static final int NUMBER_OF_BUCKETS = 30;
        private Int2IntMap attributeDistribution = new Int2IntOpenHashMap();
        // -1 means no review has been seen yet; processReview ignores it.
        int currentReviewId = -1;
        boolean includeCurrentReview = false;
        boolean calculationsComplete = false;
        double reviewCount = 0;
        double attributeTotal = 0;

        public void handle(StateChangeLog log) {
            // A new review id ends the previous review's run, so that review is flushed before the
            // new id is taken.
            if (log.getReviewId() != currentReviewId) {
                processReview();
                currentReviewId = log.getReviewId();
            }

            // Once set, the flag stays true for the rest of this review's records and is cleared
            // by processReview.
            if (!includeCurrentReview) {
                includeCurrentReview = includeReview(log);
            }
        }

        public void afterFinalRecord() {
            processReview();
            calculationsComplete = true;
        }

        public double[] getData() {
            int maxAttributeValue = 0;
            // Finds the largest attribute value; it stays 0 when no review was counted.
            for (int i : attributeDistribution.keySet()) {
                if (i > maxAttributeValue)
                    maxAttributeValue = i;
            }
            // Spreads values over 30 buckets: with a maximum of 95, each bucket covers 95 / 30 = 3
            // units; a maximum below 30 gives 0, which is forced to 1 so each value gets its own
            // bucket.
            int unitsInSegment = maxAttributeValue / NUMBER_OF_BUCKETS;
            if (unitsInSegment == 0)
                unitsInSegment = 1;


            double[] frequencies = new double[NUMBER_OF_BUCKETS];
            for (Int2IntMap.Entry e : attributeDistribution.int2IntEntrySet()) {
                int key = e.getIntKey();
                int bucket = key / unitsInSegment;
                // Integer division can push the top values past the last bucket; for example, 95 /
                // 3 = 31 is clamped to 29.
                if (bucket > NUMBER_OF_BUCKETS - 1)
                    bucket = NUMBER_OF_BUCKETS - 1;
                frequencies[bucket] += e.getIntValue();
            }
            return frequencies;
        }

        public double getSummary() {
            // Gives the mean attribute value of counted reviews, for example 3 reviews totalling
            // 45 give 15; it returns 0 instead of dividing by zero when none were counted.
            return reviewCount == 0 ? 0 : attributeTotal / reviewCount;
        }

        public boolean calculationsComplete() {
            return calculationsComplete;
        }

        private void processReview() {
            if (currentReviewId == -1 || !includeCurrentReview) {
                return;    // no review, or not including review
            }
            Review r = reviewManager.getReviewById(currentReviewId);
            int attributeValue = getReviewAttribute(r);

            // Int2IntOpenHashMap returns its default value of 0 for a missing key, so the first
            // occurrence of a value stores 1.
            attributeDistribution.put(attributeValue, attributeDistribution.get(attributeValue) + 1);
            reviewCount += 1;
            attributeTotal += attributeValue;

            // Reset so the next review must be accepted on its own records.
            includeCurrentReview = false;
        }
    };
    private final ReviewManager reviewManager;

    public LogRecordProcessor getLogRecordProcessor() {

        return processor;
    }
}
