/*
 * Serializes bucketed history data to JSON in two shapes. The first path asks a BucketGraph for
 * totalled bucket data and its time zone, then streams a nested array of series, sub-branches and
 * per-day elements, each element carrying change counts, running totals and the day's start and
 * end times. The second path takes precomputed chart collections and writes one object of parallel
 * arrays: labels, shared x values, and per-series y values for line counts and revision counts.
 * Both paths close the writer they are given, so callers must not write to it afterwards.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONWriter;

public class BucketDataExporter {

    /**
     * The time zone comes from the same graph as the data, so the day boundaries written later use
     * the graph's own time zone.
     */
    public static void writeRawDataJson(Writer writer, ParameterSetQuery dataParams, BucketGraph bucketGraph) throws DbException, BucketGraph.InvalidBucketException, JSONException, IOException {

        BucketDataCollectionTotalled data = bucketGraph.getBuckets(dataParams);
        TimeZone tz = bucketGraph.getTimeZone();

        writeRawDataJson(writer, data, tz);
    }

    /*
     * Writes an array of { seriesLabel : [ { subBranchId : [ element, ... ] }, ... ] } objects
     * and closes the writer.
     */
    static void writeRawDataJson(Writer writer, BucketDataCollectionTotalled data, TimeZone tz) throws JSONException, BucketGraph.InvalidBucketException, DbException, IOException {

        JSONWriter jWriter = new JSONWriter(writer);

        jWriter.array();
        for (Map.Entry<String, BucketDataTotalled> series : data.entrySet()) {
            jWriter.object();
            jWriter.key(series.getKey());

            jWriter.array();

            // Sub-branch ids are longs and become JSON keys as decimal strings, e.g. 42 becomes
            // "42".
            for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElementTotalled>> e : series.getValue().entrySet()) {
                String subBranch = String.valueOf(e.getLongKey());
                Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = e.getValue();

                jWriter.object();
                jWriter.key(subBranch);
                jWriter.array();
                // The per-sub-branch map is sorted, so elements come out in ascending bucket
                // order.
                for (Int2ObjectMap.Entry<BucketDataElementTotalled> value : subBranchData.int2ObjectEntrySet()) {
                    writeDataElement(tz, jWriter, value.getIntKey(), value.getValue());
                }
                jWriter.endArray();
                jWriter.endObject();
            }
            jWriter.endArray();
            jWriter.endObject();
        }
        jWriter.endArray();
        writer.close();
    }

    private static void writeDataElement(TimeZone tz, JSONWriter jWriter, int bucket, BucketDataElementTotalled dataElement) throws BucketGraph.InvalidBucketException, DbException, JSONException {
        // The bucket number is used as a day index in the given time zone to get that day's start
        // and end times.
        Period day = new Period(PeriodUnit.DAY, bucket, tz);

        jWriter.object();

        jWriter.key("loc_change");         jWriter.value(dataElement.getLinecountChange());
        jWriter.key("num_revisions");      jWriter.value(dataElement.getRevcount());
        jWriter.key("loc_running_total");  jWriter.value(dataElement.getTotalLinecount());
        jWriter.key("revisions_running_total"); jWriter.value(dataElement.getTotalRevcount());
        jWriter.key("start_time");         jWriter.value(day.getStartTime());
        jWriter.key("end_time");           jWriter.value(day.getEndTime());

        jWriter.endObject();
    }

    public static void writeRawDataJson(final OutputStreamWriter writer, final CalculatedBucketGraphXY graphs) throws JSONException, IOException
  {
    JSONArray seriesLabels = new JSONArray();
    JSONArray XValuesLoc = new JSONArray();
    JSONArray XValuesRev = new JSONArray();
    JSONArray dataRev1 = new JSONArray();
    JSONArray dataLoc1 = new JSONArray();
    XYSeriesCollection linecountCollection = graphs.getLinecountCollection();
    TimePeriodValuesCollection revcountCollection = graphs.getRevisioncountCollection();
    // Line-count series i is paired with revision-count series i by position, so both collections
    // are expected to hold their series in the same order and number.
    for (int i = 0; i < linecountCollection.getSeriesCount(); i++)
    {
      XYSeries linecountSeries = linecountCollection.getSeries(i);
      TimePeriodValues revcountSeries = revcountCollection.getSeries(i);

      // The cast requires String series keys; brackets are then stripped, e.g. a key "[main]" is
      // written as "main".
      String key = (String)linecountCollection.getSeriesKey(i);
      key = key.replace("[", "");
      key = key.replace("]", "");
      seriesLabels.put(key);

      JSONArray dataLoc2 = new JSONArray();
      for (int j = 0; j < linecountSeries.getItemCount(); j++)
      {
        XYDataItem linecountItem = linecountSeries.getDataItem(j);

        // X values are taken only from the first series, so all series share one x axis and later
        // series contribute y values alone.
        if (i == 0)
          XValuesLoc.put(linecountItem.getX().longValue());
        // longValue truncates any fractional y value.
        dataLoc2.put(linecountItem.getY().longValue());
      }

      JSONArray dataRev2 = new JSONArray();
      for (int j = 0; j < revcountSeries.getItemCount(); j++)
      {
        TimePeriodValue revcountItem = revcountSeries.getDataItem(j);

        if (i == 0)
        {
          // Each revision x value is a [start, end] pair of millisecond timestamps for that
          // period.
          JSONArray period = new JSONArray();
          period.put(revcountItem.getPeriod().getStart().getTime());
          period.put(revcountItem.getPeriod().getEnd().getTime());
          XValuesRev.put(period);
        }
        dataRev2.put(revcountItem.getValue());
      }


        dataLoc1.put(dataLoc2);
        dataRev1.put(dataRev2);
    }

    JSONWriter jWriter = new JSONWriter(writer);

    jWriter.object();

    jWriter.key("seriesLabels").value(seriesLabels);
    jWriter.key("XValuesLoc").value(XValuesLoc);
    jWriter.key("YValuesLoc").value(dataLoc1);
    jWriter.key("XValuesRev").value(XValuesRev);
    jWriter.key("YValuesRev").value(dataRev1);
    // The reps key is omitted entirely when there are no repositories, rather than written as an
    // empty array.
    if (graphs.getRepositories().size() > 0)
    {
      JSONArray array = new JSONArray();
      for (String rep : graphs.getRepositories())
      {
        array.put(rep);
      }
      jWriter.key("reps").value(array);
    }
    jWriter.endObject();

    writer.append("\n");
    writer.close();
  }
}
