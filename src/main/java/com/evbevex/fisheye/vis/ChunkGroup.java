package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.BlameChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * The blame chunks of one legend entry (one author or one age), with their total line count.
 */
public class ChunkGroup {
    private final List<BlameChunk> chunks = new ArrayList<BlameChunk>();
    private int chunkTotal;

    public void add(BlameChunk chunk) {
        chunks.add(chunk);
        chunkTotal += chunk.getLength();
    }

    /** @return the number of lines in the chunks */
    public int getChunkTotal() {
        return chunkTotal;
    }

    public int size() {
        return chunks.size();
    }

    public BlameChunk[] toArray() {
        return chunks.toArray(new BlameChunk[chunks.size()]);
    }
}
