/*
 * Turns per-bucket line and revision totals into JFreeChart datasets for a lines-of-code chart.
 * The main constructor first fixes the date window with calculateDates and picks a bucket size for
 * the chart width with choosePeriod. constructXYSeries then regroups the day buckets into that
 * unit (filterBucketData), pads branch start and end points (addSubBranchEnds) and walks each
 * series bucket by bucket through addDatapoint. The results collect in chartDataCollection, keyed
 * by formatted label, where each ChartData holds one XYSeries per sub-branch plus revision counts
 * per Period; the public getters build dataset views from that map. dateStart and dateEnd must be
 * set before constructXYSeries runs, because filterBucketData and getChartMinDate/getChartMaxDate
 * read them.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.LargeNumberFormatter;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.vis.LocChartParams;
import com.google.common.collect.Multimap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntSortedMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectSortedMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalculatedBucketGraphXY extends CalculatedBucketGraph
{
    /**
     * Pixels taken off the chart width before dividing by the maximum bar width in choosePeriod.
     */
    private static final int GRAPH_BORDER_WIDTH = 30;
    /**
     * The linked hash map iterates in insertion order, so series come out in the order
     * getChartData first saw each label, which is the order of bucketDataList.
     */
    Object2ObjectSortedMap<String, ChartData> chartDataCollection = new Object2ObjectLinkedOpenHashMap<String, ChartData>();
    /**
     * Defaults span the epoch to construction time; the data-driven constructors replace both with
     * calculateDates results.
     */
    private Date dateStart = new Date(0);
    private Date dateEnd = new Date();
    private final boolean showLegend;
    /**
     * Fraction of the date range added as padding on each side of the x axis; a 100-day range gets
     * 5 days before and 5 days after.
     */
    private static final double X_AXIS_DEFAULT_BUFFER = 0.05;
    private List<String> repositories = new ArrayList<String>();
    /**
     * When true, series keep the collection's own order and consolidateAndSort is skipped, so
     * maxElements and renames have no effect.
     */
    private final boolean preserveOrder;

    /**
     * Builds a graph with no series, so noGraphData returns true and the date range is the default
     * one.
     */
    public CalculatedBucketGraphXY(BreakdownOption breakdownOption, boolean appendSeriesKeyToToolipsByDefault)
    {
        super(breakdownOption, appendSeriesKeyToToolipsByDefault);
        this.showLegend = false;
        this.dateStart = new Date(0);
        this.dateEnd = new Date();
        this.preserveOrder = false;
    }

    public CalculatedBucketGraphXY(BucketDataCollectionTotalled allBucketData, boolean isTrunkLike, Date dateFrom, Date dateTo, String repositoryName, LocChartParams locParams, int maxItemsInChart, boolean isChange,
            Multimap<String, String> renames, BreakdownOption breakdownOption, boolean appendSeriesKeyToToolipsByDefault, boolean preserveOrder) throws DbException
    {
        super(breakdownOption, appendSeriesKeyToToolipsByDefault);
        this.preserveOrder = preserveOrder;
        // The legend is shown only when the chart parameters ask for it and the data is actually
        // broken down.
        showLegend = locParams.isShowLegend() && !breakdownOption.equals(BreakdownOption.NONE);
        
        // Null from/to dates fall back to the data's bucket range; isChange keeps the start fixed
        // when calculateDates widens a short range.
        Pair<Date,Date> datePair = calculateDates(dateFrom, dateTo, allBucketData.getFirstBucket(), allBucketData.getLastBucket(), allBucketData.getTimeZone(), isChange);
        this.dateStart = datePair.getFirst();
        this.dateEnd = datePair.getSecond();
        // The period is chosen from the final window, after calculateDates may have widened it.
        final PeriodUnit periodGraph = choosePeriod(dateStart, dateEnd, locParams);
        constructXYSeries(allBucketData, isTrunkLike, periodGraph, repositoryName, maxItemsInChart, isChange, renames);

    }

    /**
     * Uses a caller-chosen period unit and a window derived from the data alone, with no change
     * offsets and no renames.
     */
    public CalculatedBucketGraphXY(BucketDataCollectionTotalled allBucketData, boolean isTrunkLike, PeriodUnit periodGraph, String repositoryName, int maxElements,
            BreakdownOption breakdownOption, boolean appendSeriesKeyToToolipsByDefault) throws DbException
    {
        super(breakdownOption, appendSeriesKeyToToolipsByDefault);
        this.showLegend = false;
        final Pair<Date, Date> datePair = calculateDates(null, null, allBucketData.getFirstBucket(), allBucketData.getLastBucket(), allBucketData.getTimeZone(), false);
        dateStart = datePair.getFirst();
        dateEnd = datePair.getSecond();
        preserveOrder = false;
        constructXYSeries(allBucketData, isTrunkLike, periodGraph, repositoryName, maxElements, false, null);
    }

    /**
     * The sub-branch check only logs; every sub-branch series of every label is still added, one
     * XYSeries each.
     */
    public XYSeriesCollection getLinecountCollection()
    {
        if (hasSubBranches()) {
            Logs.APP_LOG.debug("Ignoring subbranches");
        }
        XYSeriesCollection collection = new XYSeriesCollection();
        for (Object2ObjectMap.Entry<String, ChartData> e : chartDataCollection.object2ObjectEntrySet())
        {
            for (ChartDataSubBranch e2 : e.getValue().subBranchDataCollection.values()) {
                collection.addSeries(e2.linecount);
            }
        }
        return collection;
    }

    /**
     * Builds one series per label, so sub-branches of a label share the per-Period revision counts
     * kept in ChartData.
     */
    public TimePeriodValuesCollection getRevisioncountCollection()
    {
        if (hasSubBranches()) {
            Logs.APP_LOG.debug("Ignoring subbranches");
        }
        TimePeriodValuesCollection collection = new TimePeriodValuesCollection();
        for (Object2ObjectMap.Entry<String, ChartData> e : chartDataCollection.object2ObjectEntrySet())
        {
            collection.addSeries(e.getValue().getRevcount());
        }
        return collection;
    }

    /**
     * Points in negative buckets are dropped with a debug log; otherwise the tooltip is built by
     * the base class and stored alongside the point.
     */
    private void addDatapoint(String key, long subbranch, int linecountTotal, int revcountTotal, Period period, String lcDescription)
    {
        if (period.getBucket() >= 0) {
            ChartData chartData = getChartData(key);
            String lcTooltip = getLinecountTooltip(period, linecountTotal, lcDescription, key);
            chartData.addData(subbranch, linecountTotal, revcountTotal, period, lcTooltip);
        }
        else
        {
            Logs.APP_LOG.debug("trying to add data to a negative bucket: " + key + " " + linecountTotal + " " + revcountTotal + " " + period + " " + lcDescription);
        }
    }

    /**
     * Get-or-create; the first call for a key fixes that label's position in iteration order.
     */
    private ChartData getChartData(String key)
    {
        if (chartDataCollection.containsKey(key))
        {
            return chartDataCollection.get(key);
        }
        ChartData chartData = new ChartData(key);
        chartDataCollection.put(key, chartData);
        return chartData;
    }

    /**
     * Each revision value is placed at the midpoint of its period in milliseconds; a period from 0
     * to 86,400,000 lands at 43,200,000. Series are named after the label.
     */
    public CategoryTableXYDataset getRevcountForStack()
    {
        CategoryTableXYDataset data = new CategoryTableXYDataset();
        for (Object2ObjectMap.Entry<String, ChartData> e : chartDataCollection.object2ObjectEntrySet())
        {
            final TimePeriodValues series = e.getValue().getRevcount();
            for (int j = 0; j < series.getItemCount(); j++)
            {
                data.add((series.getTimePeriod(j).getStart().getTime() + series.getTimePeriod(j).getEnd().getTime()) / 2,
                        series.getValue(j).doubleValue(),
                        series.getKey().toString()
                    );
            }
        }
        return data;
    }

    public Date getChartMinDate()
    {
        // For dateStart at day 0 and dateEnd at day 100, this returns day -5.
        return new Date(dateStart.getTime() - (long)((dateEnd.getTime() - dateStart.getTime()) * X_AXIS_DEFAULT_BUFFER));
    }

    public Date getChartMaxDate()
    {
        return new Date(dateEnd.getTime() + (long)((dateEnd.getTime() - dateStart.getTime()) * X_AXIS_DEFAULT_BUFFER));
    }

    @Override
    public boolean noGraphData()
    {
        // True only when no label received a point, including the case where all points fell in
        // negative buckets.
        return chartDataCollection.isEmpty();
    }

    public boolean isShowLegend()
    {
        return showLegend;
    }

    /**
     * Regroups day buckets into periodGraph first, so the walk below steps through buckets of the
     * chart's unit.
     */
    private void constructXYSeries(BucketDataCollectionTotalled allBuckets, boolean isTrunkLike, PeriodUnit periodGraph, String repositoryName, int maxElements, boolean change, Multimap<String, String> renames) throws DbException
    {
        allBuckets = filterBucketData(allBuckets, periodGraph, change);
        constructXYSeries(allBuckets, isTrunkLike, repositoryName, maxElements, change, renames);
    }

    private void constructXYSeries(BucketDataCollectionTotalled allBuckets, boolean isTrunkLike, String repositoryName, int maxElements, boolean change, Multimap<String, String> renames) throws DbException
    {
        try
        {
            // Padding is added before sorting so the synthetic start and end points go through
            // consolidation with the real data.
            addSubBranchEnds(allBuckets, isTrunkLike);

            List<BucketDataTotalled> bucketDataList;
            if (preserveOrder)
            {
                bucketDataList = allBuckets.getValueList();
            }
            else
            {
                bucketDataList = allBuckets.consolidateAndSort(maxElements, renames);
            }

            // readjust date after adding subBranches info
            final Period firstPeriod = new Period(allBuckets.getPeriodUnit(), getChartMinDate(), allBuckets.getTimeZone());
            final Period lastPeriod = new Period(allBuckets.getPeriodUnit(), getChartMaxDate(), allBuckets.getTimeZone());
            for (BucketDataTotalled bucketData : bucketDataList)
            {
                // The offset makes change-mode lines start near zero: with an offset of 1000 and a
                // bucket total of 1200, the plotted value is 200.
                final int changeOffset = bucketData.getChangeOffset();
                String key = formatLabel(bucketData.getLabel());
                for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElementTotalled>> e : bucketData.entrySet())
                {
                    long subBranch = e.getLongKey();
                    Int2ObjectSortedMap<BucketDataElementTotalled> data = e.getValue();
                    // Before any data is seen the running total is zero, which plots as minus the
                    // offset.
                    int loc = 0 - changeOffset;
                    int rev = 0;
                    int bucket;
                    // Starting one bucket before the range, or earlier if the data begins earlier,
                    // lets the carried total be correct when the first point is emitted.
                    final int firstBucket = Math.min(firstPeriod.getBucket() - 1, data.firstIntKey());
                    for (bucket = firstBucket; bucket <= lastPeriod.getBucket() + 1; bucket++)
                    {
                        // Missing buckets repeat the last line total, giving a step line, while
                        // the revision count drops to zero.
                        if (data.containsKey(bucket))
                        {
                            final BucketDataElementTotalled bde = data.get(bucket);
                            loc = bde.getTotalLinecount() - changeOffset;
                            rev = bde.getRevcount();
                        }
                        else
                        {
                            rev = 0;
                        }
                        // Buckets before the chart range only update the running total; nothing is
                        // plotted for them.
                        if (bucket >= firstPeriod.getBucket() - 1)
                        {
                            Period period = new Period(allBuckets.getPeriodUnit(), bucket, allBuckets.getTimeZone());
                            // The description gets the absolute total (loc plus offset) and the
                            // offset as the starting total.
                            final String desc = change ? makeDescription(loc + changeOffset, changeOffset, period.getEndDate()) : "";
                            addDatapoint(key, subBranch, loc, rev, period, desc);
                        }
                    }
                }
            }
        }
        catch (BucketGraph.InvalidBucketException e)
        {
            // An invalid bucket stops the remaining walk; points already added stay in the chart.
            Logs.APP_LOG.warn("Repository " + repositoryName + ": Error parsing bucket: " + e.getMessage());
        }
    }

    /**
     * showAllSubbranches receives isTrunkLike from constructXYSeries.
     */
    private void addSubBranchEnds(BucketDataCollectionTotalled data, boolean showAllSubbranches)
    {
        for (Map.Entry<String,BucketDataTotalled> e1 : data.entrySet())
        {
            BucketDataTotalled bucketData = e1.getValue();

            // Without sub-branch info, sub-branch 0 of every series in the collection (data.data)
            // is padded, not only the current label.
            if (bucketData.subBranchInfoCollection.isEmpty())
            {
                final int firstBucket = data.getFirstBucket();
                final int nowBucket = data.periodUnit.dateToBucket(System.currentTimeMillis(), data.getTimeZone());
                // no sub-branch information: expand every series back to the first bucket
                // and forward to the current bucket, so all branches are flatlined to the end
                int bucket = firstBucket;
                if (showAllSubbranches)
                {
                    // Trunk-like data starts one bucket earlier, so the line rises from a zero
                    // point before the first real bucket.
                    bucket--;
                }
                for (BucketDataTotalled e : data.data.values())
                {
                    // A zero change, zero total point at the start bucket; arguments follow
                    // add(subBranch, bucket, lineChange, revChange, totalLines, totalRevs).
                    e.add(0, bucket, 0, 0, 0, 0);
                    // Series that end before the current bucket get a copy of their last totals at
                    // the current bucket, with zero change, so the line runs flat to now.
                    if (e.getLastBucket() < nowBucket)
                    {
                        BucketDataElementTotalled lastData = e.getBucketData(0,e.getLastBucket());
                        e.add(0, nowBucket, 0, 0, lastData.getTotalLinecount(), lastData.getTotalRevcount());
                    }
                }
            }
            else
            {
                final Long2ObjectMap<BucketData.SubBranchInfo> subBranchInfoCollection = bucketData.getSubBranchInfoCollection();
                for (BucketData.SubBranchInfo subBranchInfo : subBranchInfoCollection.values())
                {
                    if (subBranchInfo.hasCsBranchParent())
                    {
                        addSubBranchStart(subBranchInfo, bucketData, data);
                    }
                    else
                    {
                        // A branch with no parent starts from zero one bucket before its first
                        // changeset.
                        final int branchStartBucket = getBucket(subBranchInfo.getCsBranchStartDate(), data);
                        bucketData.add(subBranchInfo.getSubBranchId(), branchStartBucket - 1, 0, 0, 0, 0);
                    }
                    // Only merged branches get an end point joining them to the branch they merged
                    // into.
                    if (subBranchInfo.hasCsMergeEnd())
                    {
                        addSubBranchEnd(subBranchInfo, bucketData, data);
                    }
                }
            }
        }
    }

    /**
     * Walks up the parent chain to the first ancestor that existed when the child's start period
     * began and starts the child at that ancestor's cumulative line count, so the line forks from
     * its parent. A missing ancestor or an exhausted chain starts the child at zero instead.
     */
    private void addSubBranchStart(BucketData.SubBranchInfo subBranchInfo, BucketDataTotalled bucketData, BucketDataCollectionTotalled data)
    {
        final Period branchStartPeriod = getPeriod(subBranchInfo.getCsBranchStartDate(), data);

        final long subBranchId = subBranchInfo.getSubBranchId();
        BucketData.SubBranchInfo parentSubBranchInfo = subBranchInfo;
        while (parentSubBranchInfo.hasCsBranchParent())
        {
            // Start date of the node whose parent is examined next; it marks where this link in
            // the chain branched off.
            long subBranchStart = parentSubBranchInfo.getCsBranchStartDate();
            parentSubBranchInfo = bucketData.getSubBranchInfoCollection().get(parentSubBranchInfo.getCsBranchParentSubBranchId());
            if (parentSubBranchInfo == null)
            {
                bucketData.adjustStart(subBranchId, branchStartPeriod.getBucket() - 1, 0);
                return;
            }
            // An ancestor that began after the child's start period is skipped and its own parent
            // is tried instead.
            if (parentSubBranchInfo.getCsBranchStartDate() > branchStartPeriod.getStartTime())
            {
                continue;
            }
            final Period branchPointPeriod = getPeriod(subBranchStart, data);
            // The fork point is the branch-point bucket or the bucket just before the child
            // starts, whichever is earlier.
            int bucket = Math.min(branchStartPeriod.getBucket() - 1, branchPointPeriod.getBucket());
            final int linecount = bucketData.getCumulativeLocAtBucket(parentSubBranchInfo.getSubBranchId(), bucket);
            bucketData.adjustStart(subBranchId, bucket, linecount);
            // When the fork is earlier, a second point at the same count just before the start
            // keeps the line flat until the child's first changeset.
            if (bucket != branchStartPeriod.getBucket() - 1)
            {
                bucketData.adjustStart(subBranchId, branchStartPeriod.getBucket() - 1, linecount);
            }
            return;
        }
        bucketData.adjustStart(subBranchId, branchStartPeriod.getBucket() - 1, 0);
    }

    /**
     * Follows the merge chain until it reaches a branch still active at the end of this branch's
     * last period, or one that does not merge further, and ends this branch at that target's
     * cumulative line count. A missing merge target leaves the branch without an end point.
     */
    private void addSubBranchEnd(BucketData.SubBranchInfo subBranchInfo, BucketDataTotalled bucketData, BucketDataCollection data)
    {
        final Period branchEndPeriod = getPeriod(subBranchInfo.getCsLastOnBranchDate(), data);

        final long subBranchId = subBranchInfo.getSubBranchId();
        BucketData.SubBranchInfo childSubBranchInfo = subBranchInfo;
        // Holds the merge date of the last hop taken, which sets the merge-point bucket below.
        long mergeDate = 0;
        do
        {
            mergeDate = childSubBranchInfo.getCsMergeEndDate();
            childSubBranchInfo = bucketData.getSubBranchInfoCollection().get(childSubBranchInfo.getCsMergeEndSubBranchId());
            if (childSubBranchInfo == null)
            {
                return;
            }
        }
        while (childSubBranchInfo.getCsLastOnBranchDate() < branchEndPeriod.getEndTime() && childSubBranchInfo.hasCsMergeEnd());

        final Period mergePointPeriod = getPeriod(mergeDate, data);
        // The later of the last-activity bucket and the merge bucket, so the end point never
        // precedes the branch's last change.
        final int bucket = Math.max(branchEndPeriod.getBucket(), mergePointPeriod.getBucket());
        final int linecount = bucketData.getCumulativeLocAtBucket(childSubBranchInfo.getSubBranchId(), bucket);
        bucketData.adjustEnd(subBranchId, bucket, linecount);
        // When the merge comes later, a matching point at the last-activity bucket makes the line
        // flat up to the merge.
        if (bucket != branchEndPeriod.getBucket())
        {
            bucketData.adjustEnd(subBranchId, branchEndPeriod.getBucket(), linecount);
        }
    }

    private int getBucket(long date, BucketDataCollection data)
    {
        return data.getPeriodUnit().dateToBucket(date, data.getTimeZone());
    }

    private Period getPeriod(long date, BucketDataCollection data)
    {
        return new Period(data.getPeriodUnit(), new Date(date), data.getTimeZone());
    }

    /**
     * The input buckets are read as day buckets. If the chart is in days and the data lies
     * strictly inside the window, the collection is returned as is; otherwise each day is moved
     * into the periodGraph bucket containing its start. Days sharing a bucket keep the last totals
     * and sum their changes: Monday total 100 change +10 and Tuesday total 105 change +5 give one
     * week with total 105 and change +15.
     */
    private BucketDataCollectionTotalled filterBucketData(BucketDataCollectionTotalled allBuckets, PeriodUnit periodGraph, boolean isChange) throws DbException
    {
        final TimeZone tz = allBuckets.getTimeZone();
        try {
            long dataStartTime = PeriodUnit.DAY.bucketToStartDate(allBuckets.getFirstBucket(), tz);
            long dataEndTime = PeriodUnit.DAY.bucketToEndDate(allBuckets.getLastBucket(), tz);

            if (periodGraph == PeriodUnit.DAY && dataStartTime > dateStart.getTime() && dataEndTime < dateEnd.getTime()) {
                return allBuckets;
            }

            BucketDataCollectionTotalled newData = new BucketDataCollectionTotalled(periodGraph, allBuckets.getTimeZone());
            for (Map.Entry<String,BucketDataTotalled> e1 : allBuckets.entrySet()) {
                final String label = e1.getKey();
                final BucketDataTotalled bucketData = e1.getValue();
                final BucketDataTotalled newBucketData = new BucketDataTotalled(label);
                newData.add(newBucketData);
                // The new data shares the original sub-branch info collection rather than a copy
                // made here.
                newBucketData.setSubBranchInfoCollection(bucketData.getSubBranchInfoCollection());
                for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElementTotalled>> e2 : bucketData.entrySet())
                {
                    long subBranch = e2.getLongKey();
                    int changeOffset = 0;
                    for (Int2ObjectMap.Entry<BucketDataElementTotalled> e3 : e2.getValue().int2ObjectEntrySet())
                    {
                        final int bucket = e3.getIntKey();
                        final BucketDataElementTotalled oldBDE = e3.getValue();
                        final Period origPeriod = new Period(PeriodUnit.DAY, bucket, tz);
                        final Period newPeriod = (periodGraph == PeriodUnit.DAY) ? origPeriod : new Period(periodGraph, origPeriod.getStartDate(), tz);

                        // In change mode the offset becomes the total of the last day ending
                        // before dateStart that is seen, since days iterate in ascending key
                        // order.
                        if (isChange) {
                            if (origPeriod.getEndTime() < dateStart.getTime()) {
                                changeOffset = oldBDE.getTotalLinecount();
                                newBucketData.setChangeOffset(changeOffset);
                            }
                        }

                        final BucketDataElementTotalled newBDE = newBucketData.getBucketData(subBranch, newPeriod.getBucket());
                        if (newBDE != null)
                        {
                            newBDE.setTotalLinecount(oldBDE.getTotalLinecount());
                            newBDE.setTotalRevcount(oldBDE.getTotalRevcount());
                            newBDE.addLinecountChange(oldBDE.getLinecountChange());
                            newBDE.addRevcountChange(oldBDE.getRevcount());
                        }
                        else
                        {
                            newBucketData.add(subBranch, newPeriod.getBucket(), oldBDE.getLinecountChange(), oldBDE.getRevcount(), oldBDE.getTotalLinecount(), oldBDE.getTotalRevcount());
                        }
                    }
                }
            }
            return newData;
        } catch (BucketGraph.InvalidBucketException e) {
            // Bucket errors are rethrown as DbException, so the constructors fail instead of
            // logging.
            throw new DbException(e);
        }
    }

    /**
     * Builds the change tooltip text comparing a total with the starting total, always ending with
     * the range from dateStart to the given date.
     */
    private String makeDescription(int totalLinecount, int firstLineCount, Date date)
    {
        StringBuilder description = new StringBuilder();
        if (totalLinecount - firstLineCount > 0) {
            description
                    .append("increased by ")
                    .append(LargeNumberFormatter.formatNumber(Math.abs(totalLinecount - firstLineCount)))
                    .append(", from ").append(LargeNumberFormatter.formatNumber(firstLineCount))
                    .append(" to ").append(LargeNumberFormatter.formatNumber(totalLinecount));
        }
        else if (totalLinecount == firstLineCount)
        {
            description.append("didn't change ");
        }
        else
        {
            description
                    .append(" decreased by ")
                    .append(LargeNumberFormatter.formatNumber(Math.abs(totalLinecount - firstLineCount)))
                    .append(", from ").append(LargeNumberFormatter.formatNumber(firstLineCount))
                    .append(" to ").append(LargeNumberFormatter.formatNumber(totalLinecount));
        }
        description.append(" between ").append(tooltipDateFormat.format(dateStart)).append(" and ").append(tooltipDateFormat.format(date));
        return description.toString();
    }

    /**
     * Clamps the data end to at least the current bucket, lets explicit dates override the data
     * range, and falls back to the data range when the start lies after the end. The range is then
     * widened to at least 7 buckets: each pass moves the end one bucket later and, outside change
     * mode, the start one bucket earlier, so a 3-bucket range takes two passes, or four in change
     * mode. Invalid buckets yield the epoch-to-now range.
     */
    static Pair<Date,Date> calculateDates(Date dateStart, Date dateEnd, int firstBucket, int lastBucket, TimeZone timeZone, boolean isChange)
    {
        try
        {
            Period minPeriod;
            Period maxPeriod;

            final Period periodDataStart = new Period(firstBucket, timeZone);
            Period periodDataEnd = new Period(lastBucket, timeZone);
            final Period periodNow = new Period(new Date(), timeZone);
            
            // make sure endDate is at least now
            periodDataEnd = periodDataEnd.getBucket() > periodNow.getBucket() ? periodDataEnd : periodNow;
            
            minPeriod = dateStart == null ? periodDataStart : new Period(dateStart, timeZone);
            maxPeriod = dateEnd == null ? periodDataEnd : new Period(dateEnd, timeZone);
            // fall back to the data range if the start lies after the end
            if (minPeriod.getStartTime() > maxPeriod.getStartTime()) {
                minPeriod = periodDataStart;
                maxPeriod = periodDataEnd;
            }

            // make sure the range spans at least 7 buckets
            while (maxPeriod.getBucket() - minPeriod.getBucket() < 7)
            {
                maxPeriod.setToNextBucket(1);
                if (!isChange) {
                    minPeriod.setToNextBucket(-1);
                }
            }

            return Pair.newInstance(minPeriod.getStartDate(), maxPeriod.getEndDate());
        }
        catch (BucketGraph.InvalidBucketException e)
        {
            return Pair.newInstance(new Date(0), new Date());
        }
    }

    /**
     * Picks the finest unit whose bucket count fits the bars the chart can draw. For a width of
     * 630 and a bar width of 10, maxBuckets is 60; a 400-day range has 57.1 weeks, so WEEK is
     * chosen. days is a truncated whole number because the division is done on longs, and YEAR is
     * the fallback when no unit fits.
     */
    static PeriodUnit choosePeriod(Date minDate, Date maxDate, LocChartParams locParams)
    {
        final long length = maxDate.getTime() - minDate.getTime();
        long maxBuckets = (locParams.getSize().width - GRAPH_BORDER_WIDTH) / locParams.getMaxBarWidth();
        double days = length / (1000 * 60 * 60 * 24);
        double weeks = days / 7;
        double months = days / 30.4;
        double years = days / 365.25;
        double quarters = years * 4;

        PeriodUnit result = PeriodUnit.YEAR;
        if (days < maxBuckets)
        {
            result = PeriodUnit.DAY;
        }
        else if (weeks < maxBuckets)
        {
            result = PeriodUnit.WEEK;
        }
        else if (months < maxBuckets)
        {
            result = PeriodUnit.MONTH;
        }
        else if (quarters < maxBuckets)
        {
            result = PeriodUnit.QUARTER;
        }
        return result;
    }

    public List<String> getRepositories()
    {
        return repositories;
    }

    public int getSeriesCount()
    {
        return chartDataCollection.size();
    }

    /**
     * seriesKey must be a label already in chartDataCollection.
     */
    public List getRevcountTooltips(String seriesKey)
    {
        return chartDataCollection.get(seriesKey).getRcTooltips();
    }

    /**
     * XYSeries are auto-sorted, so item 0 holds each series' smallest x; with no series the result
     * stays Long.MAX_VALUE.
     */
    public long getLowestXValue()
    {
        long lowestX = Long.MAX_VALUE;
        for (Object2ObjectMap.Entry<String, ChartData> e : chartDataCollection.object2ObjectEntrySet())
        {
            for (ChartDataSubBranch e2 : e.getValue().subBranchDataCollection.values()) {
                XYSeries series = e2.linecount;
                lowestX = Math.min(lowestX, series.getDataItem(0).getX().longValue());
            }
        }
        return lowestX;
    }

    /**
     * True once more than one distinct sub-branch id appears across all labels; it stops at the
     * first label that pushes the count past one.
     */
    public boolean hasSubBranches()
    {
        LongSet subBranches = new LongOpenHashSet();
        for (Object2ObjectMap.Entry<String, ChartData> e : chartDataCollection.object2ObjectEntrySet())
        {
            subBranches.addAll(e.getValue().subBranchDataCollection.keySet());
            if (subBranches.size() > 1)
            {
                return true;
            }
        }
        return false;
    }

    public Object2ObjectSortedMap<String, ChartData> getChartDataCollection()
    {
        return chartDataCollection;
    }

    /**
     * Chart data for one label: an x/y line series per sub-branch and revision counts per Period.
     */
    public class ChartData
    {
        private String key;
        /**
         * Kept sorted by sub-branch id, so getLinecountCollection adds sub-branch series in
         * ascending id order.
         */
        private Long2ObjectSortedMap<ChartDataSubBranch> subBranchDataCollection = new Long2ObjectAVLTreeMap<ChartDataSubBranch>();
        /**
         * Revision counts are added per Period here through SumMap.addValue by every sub-branch of
         * the label, in Period order.
         */
        SumMap<Period> revcountTotals = new SumMap<Period>(new Object2IntAVLTreeMap<Period>());


        public ChartData(String key)
        {
            this.key = key;
        }

        public void addData(long subbranch, int linecountTotal, int revcountTotal, Period period, String lcTooltip)
        {
            final ChartDataSubBranch subBranchData;
            if (subBranchDataCollection.containsKey(subbranch))
            {
                subBranchData = subBranchDataCollection.get(subbranch);
            }
            else
            {
                // Sub-branch series are named label-id, for example "trunk-0".
                subBranchData = new ChartDataSubBranch(key + "-" + subbranch);
                subBranchDataCollection.put(subbranch, subBranchData);
            }
            // x is the period's end time in milliseconds; the tooltip is appended in the same
            // call, so tooltips follow the order points were added.
            subBranchData.linecount.add(period.getEndTime(), linecountTotal);
            revcountTotals.addValue(period, revcountTotal);
            subBranchData.addLinecountTooltip(lcTooltip);
        }

        public Long2ObjectSortedMap<ChartDataSubBranch> getSubBranchDataCollection()
        {
            return subBranchDataCollection;
        }

        public TimePeriodValues getRevcount()
        {
            TimePeriodValues revcount = new TimePeriodValues(key);
            // Periods iterate in sorted order, so items run from earliest to latest.
            for (Object2IntMap.Entry<Period> e : revcountTotals.object2IntEntrySet())
            {
                revcount.add(e.getKey().getTimePeriod(), e.getIntValue());
            }
            return revcount;
        }

        public List getRcTooltips()
        {
            List<String> toolTips = new ArrayList<String>();
            // Same iteration as getRevcount, so each tooltip lines up with the revision item at
            // the same index.
            for (Object2IntMap.Entry<Period> e : revcountTotals.object2IntEntrySet())
            {
                toolTips.add(getRevcountTooltip(e.getKey(), e.getIntValue(), key));
            }
            return toolTips;
        }

        @Override
        public String toString() {
            return "ChartData{" +
                    "key='" + key + '\'' +
                    ", subBranchDataCollection=" + subBranchDataCollection +
                    ", revcountTotals=" + revcountTotals +
                    '}';
        }
    }

    public static class ChartDataSubBranch {
        Object2IntSortedMap<Period> data = new Object2IntAVLTreeMap<Period>();
        XYSeries linecount;
        List<String> lcTooltips = new ArrayList<String>();

        public ChartDataSubBranch(String key) {
            // Auto-sorted with duplicate x values disallowed, so a second point at the same period
            // end makes XYSeries throw.
            linecount = new XYSeries(key, true, false);
        }

        public void addLinecountTooltip(String lcTooltip)
        {
            lcTooltips.add(lcTooltip);
        }

        public XYSeries getLinecountData()
        {
            return linecount;
        }

        public List getLinecountTooltips()
        {
            return lcTooltips;
        }

        @Override
        public String toString() {
            return "ChartDataSubBranch{" +
                    "linecount=" + linecount +
                    ", lcTooltips=" + lcTooltips +
                    '}';
        }
    }
}
