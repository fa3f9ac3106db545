/*
 * A mutable pair of flags, both false on a new instance, compared by value: two instances with the
 * same two settings are equal and hash alike.
 */
package com.evbevex.fisheye.rep;

/**
 * What a repository's index holds besides the basics: stored diffs, lines of code.
 */
public class IndexingFeatures {

    private boolean storeDiffs;
    private boolean locEnabled;

    public boolean isStoreDiffs() {
        return storeDiffs;
    }

    public void setStoreDiffs(boolean storeDiffs) {
        this.storeDiffs = storeDiffs;
    }

    public boolean isLocEnabled() {
        return locEnabled;
    }

    public void setLocEnabled(boolean locEnabled) {
        this.locEnabled = locEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexingFeatures)) {
            return false;
        }
        IndexingFeatures other = (IndexingFeatures) o;
        return storeDiffs == other.storeDiffs && locEnabled == other.locEnabled;
    }

    @Override
    public int hashCode() {
        // Each of the four flag combinations gets its own value from 0 to 3. For example,
        // storeDiffs true and locEnabled false give 2. Equal objects therefore always share a
        // hash.
        return (storeDiffs ? 2 : 0) + (locEnabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return "storeDiffs=" + storeDiffs + ", locEnabled=" + locEnabled;
    }
}
