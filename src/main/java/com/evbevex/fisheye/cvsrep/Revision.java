package com.evbevex.fisheye.cvsrep;

import java.util.Arrays;

/**
 * A CVS (RCS) revision number such as 1.4 or 1.2.2.3: pairs of numbers, each pair after the first
 * naming a branch off the revision before it. A branch number has an odd count of numbers
 * (1.2.2); CVS's magic branch form 1.2.0.2 is read as 1.2.2.
 */
public final class Revision implements Comparable<Revision> {

    private final int[] numbers;

    public Revision(String revision) {
        String[] parts = revision.trim().split("\\.");
        int[] n = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            n[i] = Integer.parseInt(parts[i]);
        }
        if (n.length > 2 && n.length % 2 == 0 && n[n.length - 2] == 0) {
            int[] branch = new int[n.length - 1];
            System.arraycopy(n, 0, branch, 0, n.length - 2);
            branch[n.length - 2] = n[n.length - 1];
            n = branch;
        }
        this.numbers = n;
    }

    private Revision(int[] numbers) {
        this.numbers = numbers;
    }

    /**
     * A revision of the trunk, e.g. 1.4.
     */
    public boolean isTrunk() {
        return numbers.length == 2;
    }

    /**
     * The number names a branch (1.2.2), not a revision.
     */
    public boolean isBranch() {
        return numbers.length % 2 == 1;
    }

    /**
     * The revision a branch revision's branch starts from (1.2 for 1.2.2.3 or 1.2.2); null on the
     * trunk.
     */
    public Revision getBranchPoint() {
        int keep = isBranch() ? numbers.length - 1 : numbers.length - 2;
        return keep < 2 ? null : new Revision(Arrays.copyOf(numbers, keep));
    }

    /**
     * The branch this revision is on (1.2.2 for 1.2.2.3); null on the trunk.
     */
    public Revision getBranch() {
        if (isTrunk() || isBranch()) {
            return isBranch() ? this : null;
        }
        return new Revision(Arrays.copyOf(numbers, numbers.length - 1));
    }

    /**
     * Both revisions lie on the same line of development.
     */
    public boolean isOnSameBranch(Revision other) {
        if (numbers.length != other.numbers.length) {
            return false;
        }
        for (int i = 0; i < numbers.length - 1; i++) {
            if (numbers[i] != other.numbers[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders revisions of one branch by their last number, and others by their numbers in turn.
     */
    public int compareTo(Revision o) {
        for (int i = 0; i < Math.min(numbers.length, o.numbers.length); i++) {
            if (numbers[i] != o.numbers[i]) {
                return numbers[i] < o.numbers[i] ? -1 : 1;
            }
        }
        return numbers.length - o.numbers.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Revision && Arrays.equals(numbers, ((Revision) o).numbers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(numbers[i]);
        }
        return sb.toString();
    }
}
