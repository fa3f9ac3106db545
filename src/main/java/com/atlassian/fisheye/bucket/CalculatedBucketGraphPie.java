/*
 * Builds a JFreeChart pie dataset of line counts per breakdown key at one date. Values come either
 * as a ready map or from a bucket collection read at that date; each key except the all-authors
 * and all-extensions totals is formatted and added, then reducePieData merges renamed keys, keeps
 * the largest slices and folds the rest into one Other slice.
 */
package com.atlassian.fisheye.bucket;

import com.google.common.collect.Multimap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.SortOrder;

public class CalculatedBucketGraphPie extends CalculatedBucketGraph {
    private DefaultPieDataset pieData = new DefaultPieDataset();
    private final Date date;

    private final static double MIN_FRACTION_TO_SHOW = .03; // anything less than 3% of the pie, bunch up into "other" category
    private final static int MAX_ELEMENTS_TO_SHOW = 10; // max categories of pie, bundle any extra into "other" category, if needed

    public CalculatedBucketGraphPie(final Date date, Object2IntMap<String> pieValues, int maxItems, final BreakdownOption option, boolean alwaysAppendSeriesKeyToTooltip) {
        super(option, alwaysAppendSeriesKeyToTooltip);
        this.date = date;
        processData(pieValues, maxItems, null);
    }

    public CalculatedBucketGraphPie(Date date, BucketDataCollectionTotalled bucketsAll, TimeZone timeZone, final BreakdownOption option, boolean alwaysAppendSeriesKeyToTooltip) {
        this(date, bucketsAll, timeZone, MAX_ELEMENTS_TO_SHOW, null, option, alwaysAppendSeriesKeyToTooltip);
    }

    public CalculatedBucketGraphPie(Date date, BucketDataCollectionTotalled bucketsAll, TimeZone timeZone, int maxItems, final Multimap<String, String> rename, final BreakdownOption option, boolean alwaysAppendSeriesKeyToTooltip) {
        super(option, alwaysAppendSeriesKeyToTooltip);
        if (date == null) {
            // if no date sent assume we should use the last bucket as the final figures,
            // this is in the case of generating pie chart for an entire repository
            date = new Date(PeriodUnit.DAY.bucketToEndDate(bucketsAll.getLastBucket(), bucketsAll.getTimeZone()));
        }
        this.date = date;
        // Pie values are read with the caller's time zone, while a defaulted date above is
        // computed in the collection's own time zone.
        Object2IntMap<String> pieValues = bucketsAll.getPieValues(date, timeZone);
        processData(pieValues, maxItems, rename);
    }

    private void processData(Object2IntMap<String> pieValues, int maxItems, final Multimap<String, String> rename) {
        for (final Object2IntMap.Entry<String> entry : pieValues.object2IntEntrySet()) {
            insertValue(entry.getKey(), entry.getIntValue());
        }
        reducePieData(maxItems, rename);
    }

    public DefaultPieDataset getPieData() {
        return pieData;
    }

    /**
     * Example: with maxItems 10 and 15 slices, at most 9 keep their names and the rest go to
     * Other; with exactly 10 slices all 10 may stay, since no Other slot is needed. Scanning stops
     * at the first slice under 3% of the total, and as slices are in descending order, every slice
     * from there on is folded; a slice of 25 out of 1000 is 2.5% and goes to Other.
     */
    private void reducePieData(int maxItems, final Multimap<String, String> rename) {
        applyRename(rename);
        // The total is taken after renames, so each merged slice is counted once.
        double total = 0f;
        for (int i = 0; i < pieData.getItemCount(); i++) {
            total += pieData.getValue(i).doubleValue();
        }
        int numNotOther;
        if (pieData.getItemCount() == maxItems) {
            numNotOther = maxItems;
        } else {
            numNotOther = Math.min(maxItems-1, pieData.getItemCount());
        }
        // Sort by key for consistency in case there are multiple equal values
        pieData.sortByKeys(SortOrder.ASCENDING);
        // sort descending by counts
        pieData.sortByValues(SortOrder.DESCENDING);

        double other = 0d;
        int i = 0;
        for (; i < numNotOther; i++) {
            if (pieData.getValue(i).doubleValue() / total < MIN_FRACTION_TO_SHOW) {
                break;
            }
        }
        while (pieData.getItemCount() > i) {
            // Removing index i shifts the next slice into that index, so i stays fixed until only
            // the kept slices remain.
            other += pieData.getValue(i).intValue();
            pieData.remove(pieData.getKey(i));
        }
        if (other > 0) {
            // Other is appended after the sorted slices, so it is always last.
            pieData.insertValue(pieData.getItemCount(), "Other", other);
        }
    }

    /**
     * Each rename target gets the sum of whichever listed keys exist, those keys are removed, and
     * the target is inserted first; a target is still added, with value 0, when none of its keys
     * are present.
     */
    private void applyRename(final Multimap<String,String> rename) {
        if (rename != null) {
            for (Map.Entry<String, Collection<String>> e : rename.asMap().entrySet()) {
                int total = 0;
                for (String item : e.getValue()) {
                    if (pieData.getKeys().contains(item)) {
                        total+=pieData.getValue(item).intValue();
                        pieData.remove(item);
                    }
                }
                pieData.insertValue(0, e.getKey(), total);
            }
        }
    }

    @Override
    public boolean noGraphData() {
        return this.pieData == null ||  pieData.getItemCount() == 0;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Each new slice goes in at position 0; insertion order does not matter because reducePieData
     * re-sorts everything.
     */
    void insertValue(String key, int linecountAtDate) {
        if (pieData == null) {
            pieData = new DefaultPieDataset();
        }
        if (!(key.equals("__ALL_AUTHORS__") || key.equals("__ALL_EXTENSIONS__"))) {
            key = formatLabel(key);
            pieData.insertValue(0, key, linecountAtDate);
        }
    }

}
