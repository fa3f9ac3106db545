/*
 * Orders items by sequences of longs compared component by component, where a sequence that is a
 * prefix of another sorts first. It makes new sequences before, after or between existing ones, so
 * items can be inserted without renumbering the rest. initial() gives one middle value.
 * createAfter and createBefore step the last component by STEP. createBetween interpolates each
 * component with a carried remainder and appends components via getNextValue when no room is left.
 * Positions are written to a _Cu as consecutive longs and read back from it.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class Position implements Comparable<Position> {
    protected static final long STEP = 10000000000L; // 10^10
    /**
     * Middle of the positive long range, leaving about 4.6e18 of room on either side for repeated
     * steps of STEP.
     */
    private static final long INITIAL_VALUE =(Long.MAX_VALUE / 2);
    /**
     * A last component at or beyond these bounds makes createAfter or createBefore append a new
     * component instead of stepping.
     */
    private static final long MAX_VALUE = Long.MAX_VALUE - 1;
    private static final long MIN_VALUE = 1L;
    private long[] value;

    public static Position initial() {
        return new Position(INITIAL_VALUE);
    }

    /**
     * Compares only up to the shorter length, so true also means one array is a prefix of the
     * other.
     */
    private static boolean arrayPrefixEquals(long[] arr1, long[] arr2) {
        int max = Math.min(arr1.length, arr2.length);
        for (int i = 0; i < max; i++) {
            if (arr1[i] != arr2[i]) return false;
        }
        return true;
    }

    /**
     * Moves value by step when that stays inside the range. Otherwise it covers fraction of the
     * remaining room, falling back to half the room and then to one. Example: value MAX_VALUE - 4,
     * positive step, fraction 0.5 gives value + 2. For a negative step with value 5, 5 - STEP is
     * negative, so it returns floor(2.5) = 2.
     */
    private static long getNextValue(long value, long step, double fraction) {
        if (step > 0L) {
            if (Position.MAX_VALUE - step > value) return value + step;
            else {
                long nextVal = value + (long) Math.floor((Position.MAX_VALUE - value) * fraction);
                if (nextVal == value && nextVal != Position.MAX_VALUE) {
                    nextVal += (Position.MAX_VALUE - value) / 2L;
                }
                if (nextVal == value && nextVal != Position.MAX_VALUE) {
                    nextVal += 1L;
                }
                return nextVal;
            }
        }

        if (value + step > 0L) return value + step;
        else {
            long nextVal = (long) Math.floor((value) * fraction);
            if (nextVal == value && nextVal != 0L) {
                nextVal = (value / 2L);
            }
            if (nextVal == value && nextVal != 0L) {
                nextVal -= 1;
            }
            return nextVal;
        }
    }

    private static long[] addLongToArray(long[] arr, long value) {
        long[] result = new long[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, result.length - 1);
        result[result.length - 1] = value;
        return result;
    }

    /**
     * Argument order does not matter, since the bounds are sorted by compareTo first. A fraction
     * outside (0, 1) becomes 0.5. With one null bound it steps away from the other bound, and with
     * both null it returns initial().
     */
    public static Position createBetween(Position pos1, Position pos2, double fraction) {
        if (fraction <= 0d || fraction >= 1.0d) {
            fraction = 0.5;
        }

        if (pos1 == null || pos2 == null) {
            if (pos1 != null) {
                return createAfter(pos1);
            } else if (pos2 != null) {
                return createBefore(pos2);
            } else return initial();
        }
        int compare = pos1.compareTo(pos2);
        if (compare == 0) throw new IllegalArgumentException("Cannot create a position that is between two identical positions");

        // swap if 2 < 1
        long[] first = compare == -1 ? pos1.value : pos2.value;
        long[] last = (first == pos1.value ? pos2 : pos1).value;

        long[] result = new long[Math.min(first.length, last.length)];

        long carryOver = 0L;
        for (int index = 0; index < result.length; index++) {
            long firstValue = first[index];
            long lastValue = last[index];
            // Computed in double, so very large gaps lose low-order precision. Example: first 5,
            // last 8, fraction 0.5 gives step 1.5, and the component becomes 6.
            final double step = fraction * ((double) lastValue - firstValue);
            long value = firstValue + Math.round(Math.floor(step));
            if (carryOver > 0) {
                if (Long.MAX_VALUE - value - carryOver < 0) {
                    value = Long.MAX_VALUE;
                    carryOver -= value;
                } else {
                    value += carryOver;
                    carryOver = 0;
                }
            }
            // Falls back to the midpoint when the fraction rounds to no move. Example: 10 and 13
            // with fraction 0.1 gives step 0.3, so the component would stay 10 and becomes 11
            // instead.
            if (value == firstValue && value != lastValue && lastValue - firstValue > 1) {
                value = firstValue + (lastValue - firstValue) / 2L;
            }
            result[index] = value;

            // the first component that differs from the lower position is enough
            if (value != firstValue && index < result.length - 1) {
                long[] significantResult = new long[index + 1];
                System.arraycopy(result, 0, significantResult, 0, significantResult.length);
                result = significantResult;
                break;
            }
            // The dropped fractional part of step, scaled to the full long range, is added to the
            // next component. A step of 1.5 carries about Long.MAX_VALUE / 2.
            carryOver += Math.round(Long.MAX_VALUE * (step - Math.floor(step)));
        }

        // A result that is still a prefix of either bound would not sort strictly between them, so
        // one more component is appended. It goes above first's next component, or below last's,
        // or after all of first as INITIAL_VALUE when both are used up or first's next component is
        // Long.MAX_VALUE. Example: [5] and [5, 7]
        // give [5, 3]; [5] and [6] give [5, INITIAL_VALUE].
        if (arrayPrefixEquals(first, result) || arrayPrefixEquals(last, result)) {
            if (first.length > result.length && first[result.length] != Long.MAX_VALUE) {
                result = addLongToArray(result, getNextValue(first[result.length], STEP, fraction));
            } else if (last.length > result.length) {
                // Long.MIN_VALUE components of last are copied, since nothing smaller fits in that
                // slot.
                while (last[result.length] == Long.MIN_VALUE && last.length > result.length + 1) {
                    result = addLongToArray(result, Long.MIN_VALUE);
                }
                long nextComponent = getNextValue(last[result.length], -STEP, fraction);
                // If stepping down could not go below last's component (for example when it is 0),
                // Long.MIN_VALUE is appended. INITIAL_VALUE then follows it, which still sorts
                // below last.
                if (nextComponent >= last[result.length]) {
                    result = addLongToArray(result, Long.MIN_VALUE);
                    nextComponent = INITIAL_VALUE;
                }
                result = addLongToArray(result, nextComponent);
            } else {
                result = addLongToArray(first, INITIAL_VALUE);
            }
        }

        // A result ending exactly on a bound gets INITIAL_VALUE appended, e.g. [3, 1] becomes [3,
        // 1, INITIAL_VALUE].
        if (result[result.length - 1] == Position.MIN_VALUE || result[result.length-1] == Position.MAX_VALUE) {
            result = addLongToArray(result, INITIAL_VALUE);
        }

        return new Position(result);
    }

    /**
     * Adds STEP to the last component, capped at MAX_VALUE: a component of MAX_VALUE - 5 becomes
     * MAX_VALUE. A component already at the bound is set to Long.MAX_VALUE and INITIAL_VALUE is
     * appended, which sorts after the input.
     */
    public static Position createAfter(Position pos) {
        if (pos.value[pos.value.length - 1] < MAX_VALUE) {
            long[] nextValue = new long[pos.value.length];
            System.arraycopy(pos.value, 0, nextValue, 0, pos.value.length);
            nextValue[nextValue.length - 1] = Math.min(MAX_VALUE - STEP, nextValue[nextValue.length - 1]) + STEP;
            return new Position(nextValue);
        }

        long[] nextValue = new long[pos.value.length + 1];
        System.arraycopy(pos.value, 0, nextValue, 0, pos.value.length);
        nextValue[nextValue.length - 2] = Long.MAX_VALUE;
        nextValue[nextValue.length - 1] = INITIAL_VALUE;

        return new Position(nextValue);
    }

    /**
     * Subtracts STEP from the last component, floored at 1. A component at 1 or below becomes
     * Long.MIN_VALUE followed by INITIAL_VALUE, which sorts before the input.
     */
    public static Position createBefore(Position pos) {
        if (pos.value[pos.value.length - 1] > MIN_VALUE) {
            long[] nextValue = new long[pos.value.length];
            System.arraycopy(pos.value, 0, nextValue, 0, pos.value.length);
            nextValue[nextValue.length - 1] = Math.max(MIN_VALUE, nextValue[nextValue.length - 1] - STEP);
            return new Position(nextValue);
        }

        long[] nextValue = new long[pos.value.length + 1];
        System.arraycopy(pos.value, 0, nextValue, 0, pos.value.length);
        nextValue[nextValue.length - 2] = Long.MIN_VALUE;
        nextValue[nextValue.length - 1] = INITIAL_VALUE;

        return new Position(nextValue);
    }

    public Position(long... value) {
        if (value.length == 0) throw new IllegalArgumentException("cannot create a Position for an empty array");
        this.value = value;
    }

    public Position(_Cu cu, int offset) {
        this(cu, offset, cu.length());
    }

    /**
     * Reads one long per step from offset up to limit, advancing with skipLong and growing the
     * array by one each time. An empty range throws.
     */
    public Position(_Cu cu, int offset, int limit) {
        long[] value = null;
        for (int nextValueOffset = offset; nextValueOffset < limit; nextValueOffset = cu.skipLong(nextValueOffset)) {
            if (value != null) {
                long[] newVal = new long[value.length + 1];
                System.arraycopy(value, 0, newVal, 0, value.length);
                value = newVal;
            } else {
                value = new long[1];
            }
            value[value.length - 1] = cu.longAt(nextValueOffset);
        }
        if (value == null) throw new IllegalArgumentException("cannot create a Position for an empty Cu");
        this.value = value;
    }

    public long[] getValue() {
        return value;
    }

    /**
     * Returns only -1, 0 or 1, which createBetween relies on when it tests compare == -1. When all
     * shared components match, the shorter sequence is the smaller one.
     */
    public int compareTo(Position other) {
        for (int index = 0; index < value.length; index++) {
            if (other.value.length <= index) {
                return 1;
            }
            if (value[index] == other.value[index]) {
                continue;
            }
            if (value[index] > other.value[index]) {
                return 1;
            }
            return -1;
        }
        return value.length == other.value.length ? 0 : -1;
    }


    public void appendToCu(_Cu cu) {
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                cu.append(value[i]);
            }
        }
    }

    public String toString() {
        // Each component is zero-padded to 19 digits and joined with dots.
        int maxLength = String.valueOf(Long.MAX_VALUE).length();
        StringBuilder builder = new StringBuilder();
        String sep = "";
        for (long v : value) {
            builder.append(sep).append(StringUtils.leftPad(String.valueOf(v), maxLength, '0'));
            sep = ".";
        }
        return builder.toString();
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Position other = (Position) obj;
        if (!Arrays.equals(value, other.value)) return false;
        return true;
    }

    protected int size() {
        return value.length;
    }
}
