/*
 * Assigns each blame chunk an age-based style and builds a legend of at most ten age buckets.
 * process sorts the chunks by date, takes the oldest and newest dates and builds an AgeLogScale
 * over that range; the chunks are then grouped into buckets keyed by a date, and the sorted keys
 * become legendNames, so legend index 0 is the oldest bucket. Styles map a date through the log
 * scale onto 0..256, and the overlay colour depends on whether that value is under 128. Ages are
 * formatted relative to the time the colourer was created.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.util.AgeLogScale;
import com.evbevex.fisheye.util.CompareUtil;
import com.evbevex.fisheye.util.DateHelper;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AgeColourer extends AnnotationColourer {

    private final long now = System.currentTimeMillis();
    private long minAge, maxAge;
    protected Long2ObjectMap<ChunkGroup> chunkMap;
    private long[] legendNames;
    private static final int HSV_COLOR_THRESHOLD = 128; // below this results in a dark overlay, otherwise light

    private AgeLogScale logScale;

    protected void processEmpty() {
        chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>();
        legendNames = new long[0];
    }

    public boolean isAge() {
        return true;
    }

    public boolean isAuthor() {
        return false;
    }

    protected void process() {
        // Requires at least one chunk, since minAge and maxAge are read from the first and last
        // sorted entries.
        BlameChunk[] sortedChunks = chunks.toArray(new BlameChunk[chunks.size()]);
        ChunkDateComparator chunkComp = new ChunkDateComparator();
        Arrays.sort(sortedChunks, chunkComp);

        minAge = sortedChunks[0].getInfo().getDate();
        maxAge = sortedChunks[sortedChunks.length - 1].getInfo().getDate();

        logScale = new AgeLogScale(minAge, maxAge);

        // A LinkedHashMap keeps the labels in sorted date order, so each label's list is oldest
        // first.
        Map<String,List<BlameChunk>> ages = new LinkedHashMap<String,List<BlameChunk>>();
        for (BlameChunk chunk: sortedChunks) {
            long date = chunk.getInfo().getDate();
            String age = formatAge(date);
            addToListInMap(ages, age, chunk);
        }

        final int MAX_LEGEND_SIZE = 10;

        // With more than ten distinct labels, nine boundaries from the log scale plus maxAge split
        // the range into up to ten buckets, each keyed by its upper boundary; e.g. fifteen labels
        // still yield a legend of at most ten entries.
        if (ages.size() > MAX_LEGEND_SIZE) {
            chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>(0);
            long start = minAge - 1; // to include minAge
            for (int i = 0; i < MAX_LEGEND_SIZE - 1; i++) {
                long date = logScale.dateOfIndex(i, MAX_LEGEND_SIZE);
                collectChunks(sortedChunks, start, date);
                start = date;
            }
            // Add all the rest into the last bucket!
            collectChunks(sortedChunks, start, maxAge);
        } else if (ages.size() == 0) {
            chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>(0);
        } else {
            chunkMap = new Long2ObjectOpenHashMap<ChunkGroup>(0);
            for (Map.Entry<String, List<BlameChunk>> entry : ages.entrySet()) {
                String age = entry.getKey();
                List<BlameChunk> chunkList = entry.getValue();
                BlameChunk firstChunk = chunkList.get(0);    //i.e. all chunks in this list have the same formatted age
                // Each label group is keyed by its oldest chunk's date; distinct labels come from
                // distinct dates, so the keys do not collide.
                long key = firstChunk.getInfo().getDate();
                addNewChunkGroup(key);
                for (BlameChunk chunk : chunkList) {
                    addToChunkGroupInMap(chunkMap, key, chunk);
                }
            }
        }

        legendNames = chunkMap.keySet().toLongArray();
        Arrays.sort(legendNames);
    }

    /**
     * Puts the chunks dated in the half-open range (from, to] into the group keyed by to; the
     * early break depends on sortedChunks being in ascending date order.
     */
    private void collectChunks(final BlameChunk[] sortedChunks, final long from, final long to) {
        addNewChunkGroup(to);
        for (BlameChunk chunk : sortedChunks) {
            long chunkDate = chunk.getInfo().getDate();
            if (from < chunkDate && chunkDate <= to) {
                addToChunkGroupInMap(chunkMap, to, chunk);
            }
            if (chunk.getInfo().getDate() > to) {
                break; // no more need to look at these now
            }
        }
    }

    public String formatAge(long age) {
        return DateHelper.age(age, now);
    }

    /**
     * put replaces any group already stored under that key.
     */
    private void addNewChunkGroup(long to) {
        chunkMap.put(to, new ChunkGroup());
    }

    public int getLegendSize() {
        return chunkMap.size();
    }

    public String getLegendStyle(int i) {
        return "annotAge" + getLegendStyleKey(i);
    }

    public String getLegendName(int i) {
        return formatAge(getLegendKey(i));
    }

    /**
     * Index i runs from 0 to getLegendSize() - 1 over the ascending keys.
     */
    public long getLegendKey(int i) {
        return legendNames[i];
    }

    public int getLegendLOC(int i) {
        ChunkGroup chunks = chunkMap.get(legendNames[i]);
        return chunks.getChunkTotal();
    }

    public int getLegendStyleKey(int i) {
        return dateToStyle(getLegendKey(i));
    }

    public String getLineStyle(BlameChunk chunk) {
        return "annotAge" + dateToStyle(chunk.getInfo().getDate());
    }

    public OverlayColor getOverlayColor(BlameChunk chunk) {
        // e.g. a style value of 100 gives DARK, while 128 or above gives LIGHT.
        int v = dateToStyle(chunk.getInfo().getDate());
        return v < HSV_COLOR_THRESHOLD ? OverlayColor.DARK : OverlayColor.LIGHT;
    }

    public Long2ObjectMap<ChunkGroup> getChunkMap() {
        return chunkMap;
    }

    private static class ChunkDateComparator implements Comparator<BlameChunk> {
        /**
         * Entries that are null or lack info order before the other entry.
         */
        public int compare(BlameChunk b1, BlameChunk b2) {
            if (isNull(b1)) return -1;
            if (isNull(b2)) return 1;
            long thisVal = b1.getInfo().getDate();
            long anotherVal = b2.getInfo().getDate();
            return CompareUtil.compareTo(thisVal, anotherVal);
        }

        private boolean isNull(BlameChunk b) {
            return b == null || b.getInfo() == null;
        }
    }

    private int dateToStyle(long date) {
        return scaleDate(date, 0, 256);
    }

    private int scaleDate(long date, int low, int high) {
        if (logScale == null) {
            Logs.APP_LOG.debug("Log scale is null - returning average");
            // Until process has built the scale, every date gets the midpoint, (0 + 256) / 2 =
            // 128, which the overlay check treats as LIGHT.
            return (low + high) / 2;
        }
        return logScale.indexOfDate(date, low, high);
    }

}
