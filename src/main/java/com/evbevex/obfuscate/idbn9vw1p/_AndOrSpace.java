package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A read-only ItemSpace combining other ItemSpaces, its parts. Each part is
 * positive or negative: an item of a negative part is never an item of this
 * space.
 */
public abstract class _AndOrSpace extends _ItemSpace {

    /**
     * Whether a part added a second time (the same space with the same sign)
     * is evaluated only once.
     */
    private static volatile boolean commonSubexpressionCache = true;

    final List<_ItemSpace> spaces = new ArrayList<_ItemSpace>();
    final List<Boolean> positives = new ArrayList<Boolean>();

    public static void enableCommonSubexpressionCache(boolean enable) {
        commonSubexpressionCache = enable;
    }

    public _AndOrSpace add(_ItemSpace space) {
        return add(space, true);
    }

    public _AndOrSpace add(_ItemSpace space, boolean positive) {
        if (commonSubexpressionCache) {
            for (int i = 0; i < spaces.size(); i++)
                if (spaces.get(i) == space && positives.get(i).booleanValue() == positive)
                    return this;
        }
        spaces.add(space);
        positives.add(Boolean.valueOf(positive));
        return this;
    }

    public int size() {
        return spaces.size();
    }

    public _ItemSpace spaceAt(int i) {
        return spaces.get(i);
    }

    public boolean isPositiveAt(int i) {
        return positives.get(i).booleanValue();
    }

    /**
     * True when {@code cu} is an item of some negative part.
     */
    boolean excluded(_Cu cu) throws IOException {
        for (int i = 0; i < spaces.size(); i++)
            if (!isPositiveAt(i) && spaces.get(i).exists(cu))
                return true;
        return false;
    }

    public void insert(_Cu toInsert) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public void delete(_Cu toDelete) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return 0;
    }

    public int getMaxItemLength() {
        int max = 0;
        for (_ItemSpace s : spaces)
            max = Math.max(max, s.getMaxItemLength());
        return max;
    }

    public boolean isWriteable() {
        return false;
    }
}
