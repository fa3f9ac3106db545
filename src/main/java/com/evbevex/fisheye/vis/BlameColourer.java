/*
 * Groups blame chunks by author and ranks authors by their chunk totals; legend position, legend
 * line counts and per-line style names all come from that ranking. process, or processEmpty when
 * there is no data, must run before any getter, because the getters index into authors and
 * authorChunks.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.util.CompareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create colours to annotate a file with
 */
class BlameColourer extends AnnotationColourer {

    /**
     * Author names with the most lines first; an author's index here is its legend position.
     */
    private List<String> authors;
    /**
     * Holds the chunk group for authors.get(i) at the same index i.
     */
    private ChunkGroup[] authorChunks;

    protected void processEmpty() {
        authors = new ArrayList<String>(0);
        authorChunks = new ChunkGroup[0];
    }

    public boolean isAge() {
        return false;
    }

    public boolean isAuthor() {
        return true;
    }

    protected void process() {
        Map<String, ChunkGroup> auths = new HashMap<String, ChunkGroup>();
        for (BlameChunk chunk : chunks) {
            // chunks without an author are grouped as other committers
            String tmpAuthor = chunk.getInfo().getAuthor();
            String author = (tmpAuthor != null) ? tmpAuthor : "other committers";

            addToChunkGroupInMap(auths, author, chunk);
        }
        authors = new ArrayList<String>(auths.keySet());
        // Sorts in descending order because count2 is compared with count1; authors with equal
        // totals keep the HashMap's key order, which has no set order.
        Collections.sort(authors, new Comparator<String>() {
            public int compare(String o1, String o2) {
                ChunkGroup count1 = auths.get(o1);
                ChunkGroup count2 = auths.get(o2);
                return CompareUtil.compareTo(count2.getChunkTotal(), count1.getChunkTotal());
            }
        });
        // update data
        authorChunks = new ChunkGroup[auths.size()];
        for (int i = 0; i < authorChunks.length; i++) {
            String author = authors.get(i);
            authorChunks[i] = auths.get(author);
        }
    }

    public int getLegendSize() {
        return authors.size();
    }

    public String getLegendStyle(int i) {
        String auth = authors.get(i);
        return "annotAuth" + authToStyle(auth);
    }

    public String getLegendName(int i) {
        return authors.get(i);
    }

    public long getLegendKey(int i) {
        //  No unique keys for authors. Use the position in the group as a secondary key
        return i;
    }

    public int getLegendLOC(int i) {
        return authorChunks[i].getChunkTotal();
    }

    public int getLegendStyleKey(int i) {
        return authToStyle(authors.get(i));
    }

    /**
     * Falls back to "other committers" as process does, so chunks without an author share that
     * group's style.
     */
    public String getLineStyle(BlameChunk chunk) {
        String author = chunk.getInfo().getAuthor();
        return "annotAuth" + authToStyle(author != null ? author : "other committers");
    }

    /**
     * @param auth Legend string name
     * @return style key
     */
    private int authToStyle(String auth) {
        // Wraps positions at 256, so style numbers stay in 0 to 255, e.g. position 300 gives 44.
        // An author not in the list has position -1, and Java's remainder keeps that as -1.
        int idx = authPosition(auth);
        return idx % 256;
    }

    /**
     * A linear search of the ranked list; it returns -1 when the author is absent.
     */
    public int authPosition(String auth) {
        return authors.indexOf(auth);
    }

    public OverlayColor getOverlayColor(BlameChunk chunk) {
        return OverlayColor.NORMAL;
    }

}
