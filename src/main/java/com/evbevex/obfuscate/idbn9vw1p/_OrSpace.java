/*
 * Finds items that are in the union of the positive parts and not excluded by the negative ones.
 * Each positive part is asked for its nearest item, the nearest of those wins, and the search goes
 * past any winner that excluded rejects.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * The items that are in some positive part and in no negative part.
 */
public class _OrSpace extends _AndOrSpace {

    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        _Cu target = _Cu.alloc(cu);
        _Cu best = _Cu.alloc();
        _Cu t = _Cu.alloc();
        try {
            boolean inclusive = acceptEqual;
            for (;;) {
                // the nearest item of any positive part
                boolean found = false;
                for (int i = 0; i < size(); i++) {
                    if (!isPositiveAt(i))
                        continue;
                    t.copyFrom(target);
                    if (spaceAt(i).move(t, 0, inclusive, forwards, false) < 0)
                        continue;
                    // Keeps the smallest candidate going forwards and the largest going backwards.
                    if (!found || (t.compare(best) < 0) == forwards) {
                        best.copyFrom(t);
                        found = true;
                    }
                }
                // The parts move with protected length 0, so the protected prefix is checked here,
                // on the winner. cu is only written after a winner is accepted, so it is unchanged
                // when this returns -1.
                if (!found || _Cu.commonLength(cu, best, 0) < protectedLength)
                    return -1;
                if (!excluded(best))
                    break;
                // An excluded winner becomes the new starting point, searched exclusively so that
                // the same item is not found again.
                target.copyFrom(best);
                inclusive = false;
            }
            int r = _Cu.commonLength(cu, best, 0);
            cu.copyFrom(best);
            return r;
        } finally {
            target.dispose();
            best.dispose();
            t.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        for (int i = 0; i < size(); i++)
            if (isPositiveAt(i) && spaceAt(i).exists(cu))
                return !excluded(cu);
        return false;
    }

    /**
     * An item in several positive parts is counted once per part, and negative parts are not
     * subtracted.
     */
    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        long sum = 0;
        for (int i = 0; i < size(); i++)
            if (isPositiveAt(i))
                sum += spaceAt(i).getMaxDiff(lowerBound, upperBound);
        return sum;
    }
}
