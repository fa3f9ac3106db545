package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.util.SumMap;

import java.util.List;

/**
 * Line-count history of one file revision: the lines each author owns and the blame behind it.
 */
public class History {

    public final SumMap<String> authorLinecount;
    private final AuthorBlameLines lines;

    public History(SumMap<String> authorLinecount, AuthorBlameLines lines) {
        this.authorLinecount = authorLinecount;
        this.lines = lines;
    }

    public AuthorBlameLines getLines() {
        return lines;
    }

    public List<BlameChunk> getBlame() {
        return lines.getBlame();
    }
}
