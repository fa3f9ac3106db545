package com.atlassian.fisheye.bucket;

/**
 * The change in line count and the number of revisions in one bucket.
 */
public class BucketDataElement {
    private int linecountChange;
    private int revcount;

    public BucketDataElement(int linecountChange, int revcount) {
        this.linecountChange = linecountChange;
        this.revcount = revcount;
    }

    public int getLinecountChange() {
        return linecountChange;
    }

    public int getRevcount() {
        return revcount;
    }

    public void setLinecountChange(int linecountChange) {
        this.linecountChange = linecountChange;
    }

    /** Adds a further change and revisions to this bucket. */
    public void add(int linecountChange, int revcount) {
        this.linecountChange += linecountChange;
        this.revcount += revcount;
    }

    public String toString() {
        return linecountChange + "/" + revcount;
    }
}
