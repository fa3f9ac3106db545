package com.atlassian.fisheye.bucket;

/**
 * A bucket's changes together with the running totals of lines and revisions up to and including
 * it.
 */
public class BucketDataElementTotalled extends BucketDataElement {
    private int totalLinecount;
    private int totalRevcount;

    public BucketDataElementTotalled(int linecountChange, int revcount, int totalLinecount, int totalRevcount) {
        super(linecountChange, revcount);
        this.totalLinecount = totalLinecount;
        this.totalRevcount = totalRevcount;
    }

    public int getTotalLinecount() {
        return totalLinecount;
    }

    public int getTotalRevcount() {
        return totalRevcount;
    }

    public void setTotalLinecount(int totalLinecount) {
        this.totalLinecount = totalLinecount;
    }

    public void setTotalRevcount(int totalRevcount) {
        this.totalRevcount = totalRevcount;
    }

    /** Adds to the bucket's line change, leaving the totals as they are. */
    public void addLinecountChange(int linecountChange) {
        super.add(linecountChange, 0);
    }

    /** Adds to the bucket's revisions, leaving the totals as they are. */
    public void addRevcountChange(int revcount) {
        super.add(0, revcount);
    }

    /** Adds to the bucket's changes and moves its totals by the same amounts. */
    public void add(int linecountChange, int revcount) {
        super.add(linecountChange, revcount);
        totalLinecount += linecountChange;
        totalRevcount += revcount;
    }

    public String toString() {
        return super.toString() + " (" + totalLinecount + "/" + totalRevcount + ")";
    }
}
