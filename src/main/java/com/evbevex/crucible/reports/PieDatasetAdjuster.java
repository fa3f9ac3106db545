package com.evbevex.crucible.reports;

import java.text.NumberFormat;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Makes a pie dataset fit to show: small segments merged, labels with their share.
 */
public final class PieDatasetAdjuster {
    /** label of the segment that small segments are merged into */
    public static final String OTHER = "Other";

    private PieDatasetAdjuster() {
    }

    /**
     * Leaves out empty segments and merges into one "Other" segment the segments below
     * minPercent of the total and, when there are more than maxSegments, the smallest ones past
     * that number.
     *
     * @param maxSegments most segments to show, 0 for no limit
     * @param minPercent  smallest share (in percent) shown as a segment of its own
     */
    public static DefaultPieDataset adjustPieDataset(PieDataset dataset, int maxSegments, int minPercent) {
        DefaultPieDataset sorted = new DefaultPieDataset();
        double total = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            Number value = dataset.getValue(i);
            if (value != null && value.doubleValue() > 0) {
                sorted.setValue(dataset.getKey(i), value);
                total += value.doubleValue();
            }
        }
        sorted.sortByValues(org.jfree.util.SortOrder.DESCENDING);

        DefaultPieDataset adjusted = new DefaultPieDataset();
        double other = 0;
        for (int i = 0; i < sorted.getItemCount(); i++) {
            double value = sorted.getValue(i).doubleValue();
            boolean tooSmall = value * 100 < total * minPercent;
            // one segment is kept for "Other" when segments are merged
            boolean tooMany = maxSegments > 0 && i >= maxSegments - 1 && sorted.getItemCount() > maxSegments;
            if (tooSmall || tooMany) {
                other += value;
            } else {
                adjusted.setValue(sorted.getKey(i), value);
            }
        }
        if (other > 0) {
            adjusted.setValue(OTHER, other);
        }
        return adjusted;
    }

    /**
     * @return the dataset with each label followed by its share, e.g. "Major (25%)"
     */
    public static DefaultPieDataset addPercentToLabels(DefaultPieDataset dataset) {
        double total = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            total += dataset.getValue(i).doubleValue();
        }
        NumberFormat percent = NumberFormat.getPercentInstance();
        DefaultPieDataset labelled = new DefaultPieDataset();
        for (int i = 0; i < dataset.getItemCount(); i++) {
            double value = dataset.getValue(i).doubleValue();
            labelled.setValue(dataset.getKey(i) + " (" + percent.format(total == 0 ? 0 : value / total) + ")", value);
        }
        return labelled;
    }
}
