package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.BlameChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Groups the blame chunks of a file (by author, by age, or both) for the annotated view: each
 * line's style, and the legend with the lines of each group.
 */
public abstract class AnnotationColourer {
    protected List<BlameChunk> chunks;

    /** Groups the chunks; an empty or missing list gives an empty legend. */
    void init(List<BlameChunk> chunks) {
        this.chunks = chunks;
        if (chunks == null || chunks.isEmpty()) {
            processEmpty();
        } else {
            process();
        }
    }

    protected abstract void processEmpty();

    protected abstract void process();

    public abstract boolean isAge();

    public abstract boolean isAuthor();

    public abstract int getLegendSize();

    public abstract String getLegendStyle(int i);

    public abstract String getLegendName(int i);

    public abstract long getLegendKey(int i);

    public abstract int getLegendLOC(int i);

    public abstract int getLegendStyleKey(int i);

    public abstract String getLineStyle(BlameChunk chunk);

    public abstract OverlayColor getOverlayColor(BlameChunk chunk);

    /** @return the legend entries in legend order */
    public List<LegendValue> getLegend() {
        List<LegendValue> legend = new ArrayList<LegendValue>(getLegendSize());
        for (int i = 0; i < getLegendSize(); i++) {
            legend.add(new LegendValue(getLegendName(i), getLegendKey(i), getLegendLOC(i), getLegendStyle(i)));
        }
        return legend;
    }

    protected static <K> void addToListInMap(Map<K, List<BlameChunk>> map, K key, BlameChunk chunk) {
        List<BlameChunk> list = map.get(key);
        if (list == null) {
            list = new ArrayList<BlameChunk>();
            map.put(key, list);
        }
        list.add(chunk);
    }

    protected static <K> void addToChunkGroupInMap(Map<K, ChunkGroup> map, K key, BlameChunk chunk) {
        ChunkGroup group = map.get(key);
        if (group == null) {
            group = new ChunkGroup();
            map.put(key, group);
        }
        group.add(chunk);
    }
}
