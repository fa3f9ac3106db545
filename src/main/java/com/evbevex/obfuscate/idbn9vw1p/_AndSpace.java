/*
 * Intersects the positive parts and drops any item found in a negative part. move goes round the
 * positive parts until all of them land on the same item, then tests that item against the
 * negative parts. exists and getMaxDiff combine the answers of the positive parts.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * The items that are in every positive part and in no negative part.
 */
public class _AndSpace extends _AndOrSpace {

    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        int n = 0;
        for (int i = 0; i < size(); i++)
            if (isPositiveAt(i))
                n++;
        // With no positive part the result is empty, so move fails.
        if (n == 0)
            return -1;
        _ItemSpace[] parts = new _ItemSpace[n];
        for (int i = 0, j = 0; i < size(); i++)
            if (isPositiveAt(i))
                parts[j++] = spaceAt(i);

        _Cu target = _Cu.alloc(cu);
        _Cu t = _Cu.alloc();
        try {
            boolean inclusive = acceptEqual;
            int agreed = 0;
            // Round-robin over the positive parts. agreed counts the parts in a row that stayed on
            // target; with n=3, three parts accepting the target in turn end the search.
            for (int i = 0;; i = (i + 1) % n) {
                // each part in turn moves to the target or past it; a part past it moves the
                // target, which the others then have to reach
                t.copyFrom(target);
                if (parts[i].move(t, 0, inclusive, forwards, false) < 0)
                    return -1;
                if (inclusive && t.compare(target) == 0) {
                    agreed++;
                } else {
                    target.copyFrom(t);
                    // The part that moved the target already sits on it, so agreed restarts at 1
                    // and the next parts may accept it as equal.
                    inclusive = true;
                    agreed = 1;
                    // Gives up as soon as the target no longer keeps the protected prefix of cu.
                    if (_Cu.commonLength(cu, target, 0) < protectedLength)
                        return -1;
                }
                if (agreed >= n) {
                    if (!excluded(target))
                        break;
                    // An excluded item forces the next round to move strictly past it.
                    inclusive = false;
                    agreed = 0;
                }
            }
            int r = _Cu.commonLength(cu, target, 0);
            if (r < protectedLength)
                return -1;
            // cu changes only here, so on any -1 it keeps its old value.
            cu.copyFrom(target);
            return r;
        } finally {
            target.dispose();
            t.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        boolean any = false;
        for (int i = 0; i < size(); i++) {
            if (isPositiveAt(i)) {
                if (!spaceAt(i).exists(cu))
                    return false;
                any = true;
            }
        }
        // With no positive part, nothing exists.
        return any && !excluded(cu);
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        long max = Long.MAX_VALUE;
        for (int i = 0; i < size(); i++)
            if (isPositiveAt(i))
                max = Math.min(max, spaceAt(i).getMaxDiff(lowerBound, upperBound));
        // The smallest bound among the positive parts, or 0 when there is none.
        return max == Long.MAX_VALUE ? 0 : max;
    }
}
