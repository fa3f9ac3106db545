/*
 * Turns an AnnotationColourer's legend into JFreeChart datasets. It builds a pie of lines of code
 * per legend name, or an XY series of lines of code against each legend key, or it returns the
 * category dataset an AgeBlameColourer already holds. For the pie, names and counts are first
 * copied into a map. consolidatePieData then sorts them by count, largest first, and folds the
 * smaller tail into a single "other" slice.
 */
package com.evbevex.fisheye.vis;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.IntComparator;

import com.evbevex.fisheye.util.CompareUtil;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.List;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineCountDatasetProducer {
    public PieDataset produceAuthorLineCountDataset(AnnotationColourer data) {
        // Map keyed by legend name: if two legend entries share a name, the later put replaces the
        // earlier count instead of adding to it.
        final Object2LongMap<String> map = new Object2LongOpenHashMap();

        final List<LegendValue> legend = data.getLegend();
        for (LegendValue value : legend) {
            map.put(value.getName(), value.getLinesOfCode());
        }

        DefaultPieDataset dataset = new DefaultPieDataset();

        consolidatePieData(map, dataset);

        return dataset;
    }

    public XYDataset produceAgeLineCountDataset(AnnotationColourer data) {
        XYSeriesCollection dataset = new XYSeriesCollection();

        final List<LegendValue> legend = data.getLegend();
        
        XYSeries series = new XYSeries("LOC");
        for (LegendValue value : legend) {
            final long x = value.getKey();
            // Each legend entry becomes one point, with its key as x and its line count as y, all
            // in the single "LOC" series.
            series.add(x, value.getLinesOfCode());
        }
        dataset.addSeries(series);        

        return dataset;
    }

    public CategoryDataset produceAgeBlameLineCountDataset(AnnotationColourer colouer) {
        // The cast throws ClassCastException if the colourer passed in is not an AgeBlameColourer.
        AgeBlameColourer producer = (AgeBlameColourer)colouer;
        return producer.getDataset();
    }

    /**
     * The vals and authors arrays are parallel: index i holds one author and that author's total,
     * and the sort below must move both together to keep each pair intact.
     */
    private void consolidatePieData(final Object2LongMap<String> map, DefaultPieDataset dataset) {
        // so, split up map into keys and values
        final long[] vals = new long[map.size()];
        final String[] authors = new String[map.size()];
        long grandTotal = 0;
        String[] keys = map.keySet().toArray(new String[map.size()]);
        for (int i = 0; i < keys.length; i++) {
            String author = keys[i];
            long total = map.getLong(author);
            vals[i] = total;
            grandTotal += total;
            authors[i] = author;
        }

        // comparator
        final IntComparator comp = new IntComparator() {
            public int compare(int i, int j) {
                long a = vals[i];
                long b = vals[j];
                // The arguments are reversed (b, a), so the sort puts the largest count first.
                return CompareUtil.compareTo(b, a);
            }
        };

        // swapper function
        final Swapper swapper = new Swapper() {
            public void swap(int a, int b) {
                String tmp = authors[a];
                authors[a] = authors[b];
                authors[b] = tmp;
                long tmpLong = vals[a];
                vals[a] = vals[b];
                vals[b] = tmpLong;
            }
        };
        // The comparator only reads vals, while the swapper moves both arrays in step, so each
        // author name stays with its count.
        GenericSorting.mergeSort(0, map.size(), comp, swapper);

        // An empty legend or all-zero counts would leave the total at 0. Clamping it to 1 keeps
        // the percentage below defined, and the integer share then stays 0.
        grandTotal = Math.max(1, grandTotal); // don't divide by zero

        int OTHER_THRESH = 92;
        int OTHER_THRESH1 = 12;
        boolean throwIntoOther = false;
        long other = 0;
        long total = 0;
        for (int i = 0; i < vals.length; i++) {
            String author = authors[i];
            long val = vals[i];
            total += val;
            if (throwIntoOther) {
                other += val;
            } else {
                dataset.setValue(author, val);
                // The check runs after the current author gets its slice, so the author that
                // crosses the line is still shown. Example with counts 50, 30, 15, 5: the running
                // shares are 50, 80, then 95, and 95 > 92, so the 5 goes to "other". The index
                // test also closes the list after index 12, so there are at most 13 named slices.
                throwIntoOther = (total * 100L / grandTotal > OTHER_THRESH) || i >= OTHER_THRESH1;
            }
        }
        // "other" is added only when the folded counts sum to more than zero. A tail made only of
        // zeros adds no slice.
        if (other != 0) {
            dataset.setValue("other", other);
        }
    }
}
