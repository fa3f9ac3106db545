/*
 * Builds a JFreeChart pie dataset of line counts per series key at one date, either from a ready
 * key-to-count map or from a totalled bucket collection's values at that date. Each constructor
 * sends every value through insertValue, which skips the two aggregate keys and formats labels,
 * then reducePieData merges renamed groups, sorts, and folds the smallest slices into an "Other"
 * slice. All of this runs during construction; getPieData only returns the finished dataset.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.util.MultiMap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.SortOrder;

public class CalculatedBucketGraphPie extends CalculatedBucketGraph {
    private DefaultPieDataset pieData = new DefaultPieDataset();
    private final Date date;
    private static final double MIN_FRACTION_TO_SHOW = .03;
    private static final int MAX_ELEMENTS_TO_SHOW = 10;

    /**
     * @param date
     * @param pieValues
     * @param maxItems if the maxItems value is too small to fit in all the elements
     * that are >= MIN_FRACTION_TO_SHOW then only the maxItems largest elements are used
     * in the pie.
     */
    public CalculatedBucketGraphPie(Date date, Object2IntMap<String> pieValues, int maxItems, BreakdownOption breakdownOption, boolean alwaysAppendSeriesKeyToTooltip) {
        super(breakdownOption, alwaysAppendSeriesKeyToTooltip);
        this.date = date;
        processData(pieValues, maxItems, null);
    }

    public CalculatedBucketGraphPie(Date date, 
            BucketDataCollectionTotalled bucketsAll, TimeZone timeZone,
            BreakdownOption breakdownOption, boolean alwaysAppendSeriesKeyToTooltip) {
        this(date, bucketsAll, timeZone, MAX_ELEMENTS_TO_SHOW, null, breakdownOption, alwaysAppendSeriesKeyToTooltip);
    }

    public CalculatedBucketGraphPie(Date date, 
            BucketDataCollectionTotalled bucketsAll, TimeZone timeZone,
            int maxItems, MultiMap<String, String> rename,
            BreakdownOption breakdownOption, boolean alwaysAppendSeriesKeyToTooltip) {
        super(breakdownOption, alwaysAppendSeriesKeyToTooltip);
        if (date == null) {
            // With no date given, the pie shows the end of the collection's last day bucket, using
            // the collection's own time zone rather than the timeZone argument.
            date = new Date(PeriodUnit.DAY.bucketToEndDate(bucketsAll.getLastBucket(), bucketsAll.getTimeZone()));
        }
        this.date = date;
        Object2IntMap<String> pieValues = bucketsAll.getPieValues(date, timeZone);
        processData(pieValues, maxItems, rename);
    }

    private void processData(Object2IntMap<String> pieValues, int maxItems, MultiMap<String, String> rename) {
        for (Object2IntMap.Entry<String> entry: pieValues.object2IntEntrySet()) {
            insertValue(entry.getKey(), entry.getIntValue());
        }

        reducePieData(maxItems, rename);
    }

    public DefaultPieDataset getPieData() {
        return pieData;
    }

    private void reducePieData(int maxItems, MultiMap<String, String> rename) {
        applyRename(rename);

        double total = 0;
        for (int i = 0; i < pieData.getItemCount(); i++) {
            total += pieData.getValue(i).doubleValue();
        }

        int numNotOther;
        // Example with maxItems 10: 10 items keeps all 10; 12 items keeps 9 and folds 3 into
        // "Other", giving 10 slices; 5 items keeps min(9, 5) = 5.
        if (pieData.getItemCount() == maxItems) { // if there is already exactly enough space then we don't need an "Other" category 
            numNotOther = maxItems;
        }
        else {
            numNotOther = Math.min(maxItems - 1, pieData.getItemCount());
        }
        // The key sort runs first so that slices with equal values keep ascending key order after
        // the stable value sort.
        pieData.sortByKeys(SortOrder.ASCENDING);
        pieData.sortByValues(SortOrder.DESCENDING);
        double other = 0;
        int i = 0;
        // Stops at the first slice below 3% of the total; because the values are sorted
        // descending, every later slice is smaller too. Example: with a total of 1000, a slice of
        // 25 (2.5%) and all slices after it go to "Other".
        for (; i < numNotOther; i++) {
            if (pieData.getValue(i).doubleValue() / total < MIN_FRACTION_TO_SHOW) {
                break;
            }
        }

        while (pieData.getItemCount() > i) {
            other += pieData.getValue(i).intValue();
            pieData.remove(pieData.getKey(i));
        }

        // "Other" is added last, and only when the folded values sum to more than zero.
        if (other > 0) {
            pieData.insertValue(pieData.getItemCount(), "Other", other);
        }
    }

    private void applyRename(MultiMap<String, String> rename) {
        if (rename != null) {
            for (Map.Entry<String, List<String>> e: rename.entrySet()) {
                int total = 0;
                for (String item: e.getValue()) {
                    if (pieData.getKeys().contains(item)) {
                        total += pieData.getValue(item).intValue();
                        pieData.remove(item);
                    }
                }
                // The merged key is inserted at the front even when none of its listed items were
                // present, in which case its value is 0.
                pieData.insertValue(0, e.getKey(), total);
            }
        }
    }

    public boolean noGraphData() {
        return pieData == null || pieData.getItemCount() == 0;
    }

    public Date getDate() {
        return date;
    }

    void insertValue(String key, int linecountAtDate) {
        if (pieData == null) {
            pieData = new DefaultPieDataset();
        }
        if (key.equals("__ALL_AUTHORS__") || key.equals("__ALL_EXTENSIONS__")) {
            return;
        }

        key = formatLabel(key);
        // Inserting at index 0 reverses the arrival order; reducePieData later re-sorts
        // everything, so this order does not reach the chart.
        pieData.insertValue(0, key, linecountAtDate);
    }
}
