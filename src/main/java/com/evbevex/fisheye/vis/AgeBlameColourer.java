/*
 * Colours annotations by both age and author: it runs a BlameColourer and an AgeColourer on the
 * same chunks, then cross-tabulates their results into a JFreeChart category dataset of lines per
 * author (rows) for each age period (columns). The legend and per-line styling calls all go to the
 * blame delegate, so the visible colours are author-based while the dataset carries the age split.
 */
package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

public class AgeBlameColourer extends AnnotationColourer {
    final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

    // delegates to ...
    final BlameColourer blameColourer = new BlameColourer();
    final AgeColourer ageColourer = new AgeColourer();

    protected void processEmpty() {
        blameColourer.processEmpty();
    }

    public boolean isAge() {
        return true;
    }

    public boolean isAuthor() {
        return true;
    }


    protected void process() {
        // Both delegates must be given the chunks before they process, since each builds its own
        // legend from them.
        blameColourer.chunks = chunks;
        ageColourer.chunks = chunks;

        blameColourer.process();
        ageColourer.process();

        Long2ObjectMap<ChunkGroup> chunkMap = ageColourer.getChunkMap();
        // Age periods are visited in the age delegate's legend order, ascending by key date;
        // within each period the chunks are grouped by author, with a null or empty author counted
        // as no_author.
        for (int i = 0; i < ageColourer.getLegendSize(); i ++) {
            String period = ageColourer.getLegendName(i);
            ChunkGroup chunkGroup = chunkMap.get(ageColourer.getLegendKey(i));
            Map<String,ChunkGroup> authorMap = new HashMap<String,ChunkGroup>();
            BlameChunk [] chunks = chunkGroup.toArray();
            for (BlameChunk chunk: chunks) {
                addToChunkGroupInMap(authorMap, StringUtil.nullOrEmpty(chunk.getInfo().getAuthor()) ? "no_author" : chunk.getInfo().getAuthor(), chunk);
            }
            for ( Map.Entry entry : authorMap.entrySet()) {
                ChunkGroup authChunks = (ChunkGroup)entry.getValue();
                String author = (String)entry.getKey();
                // The value is the author's chunk total within that period.
                dataset.addValue(authChunks.getChunkTotal(), author,period);
            }
            //if no loc, still need to flag the period but the value is 0
            if ( dataset.getColumnIndex(period) < 0 ) {
                // A zero under an empty row key makes the period a column even though no author
                // was added for it.
                dataset.addValue(0, "",period);
            }
        }
    }

    public DefaultCategoryDataset getDataset() {
        return dataset;
    }

    //
    // blame colourer api
    public int authPosition(String author) {
        return blameColourer.authPosition(author);
    }

    public int getLegendSize() {
        return blameColourer.getLegendSize();
    }

    public String getLegendStyle(int i) {
        return blameColourer.getLegendStyle(i);
    }

    public String getLegendName(int i) {
        return blameColourer.getLegendName(i);
    }

    public long getLegendKey(int i) {
        return blameColourer.getLegendKey(i);
    }

    public int getLegendLOC(int i) {
        return blameColourer.getLegendLOC(i);
    }

    public int getLegendStyleKey(int i) {
        return blameColourer.getLegendStyleKey(i);
    }

    public String getLineStyle(BlameChunk chunk) {
        return blameColourer.getLineStyle(chunk);
    }

    public OverlayColor getOverlayColor(BlameChunk chunk) {
        return blameColourer.getOverlayColor(chunk);
    }
}
