/*
 * Holds the parent revisions of a revision together with the kind of link. Both constructors drop
 * any revid of -1 with a logged warning and keep the rest in order, and isMerge is true once more
 * than one parent is kept. fromCu reads a revid from each record it steps through with db.next,
 * takes the type from the first record only, and maps that integer back through fromValue.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

public class AncestorLink {
    /**
     * Each constant carries the integer that fromCu reads; fromValue scans the four constants and
     * throws IllegalArgumentException for any other integer, such as 4.
     */
    public enum Type {
        DIRECT(0),
        BRANCHPOINT(1),
        COPY(2),
        MOVE(3);

        private int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown AncestorLink.Type for value " + value);
        }
    }
    private final IntList revids = new IntArrayList();
    private final Type type;

    public AncestorLink(Type type, int... revids) {
        if (revids.length == 0) {
            throw new IllegalArgumentException("At least 1 parent revid must be provided");
        }

        for (int revid : revids) {
            addRevid(revid);
        }

        this.type = type;
    }

    /**
     * A revid of -1 is logged with a stack trace and not stored, so later revids still keep their
     * relative order.
     */
    private void addRevid(int revid) {
        if (revid == -1) {
            Logs.APP_LOG.warn("Setting ancestor with invalid revid (-1)", new Exception());
        } else {
            revids.add(revid);
        }
    }

    public AncestorLink(Type type, IntList revids) {
        if (revids == null || revids.isEmpty()) {
            throw new IllegalArgumentException("At least 1 parent revid must be provided");
        }

        for (Integer revid : revids) {
            if (revid != null) {
                addRevid(revid);
            }
        }

        this.type = type;
    }


    /**
     * Returns the internal list itself, so a caller that changes it also changes this link.
     */
    public IntList getRevids() {
        return revids;
    }

    public Type getType() {
        return type;
    }

    public boolean isDirect() {
        return Type.DIRECT.equals(type);
    }

    public boolean isBranchPoint() {
        return Type.BRANCHPOINT.equals(type);
    }

    public boolean isCopy() {
        return Type.COPY.equals(type);
    }

    public boolean isMove() {
        return Type.MOVE.equals(type);
    }

    public boolean isMerge() {
        return revids.size() > 1;
    }

    //struct { revid, link_type }+;

    static public AncestorLink fromCu(_ItemSpace db, _Cu cu, int pl) throws IOException {
        IntList revids = new IntArrayList();
        int type = -1;
        // The do-while reads the record at pl before the first db.next call, so at least one revid
        // is added and type is set before fromValue runs.
        do {
            revids.add((int) cu.longAt(pl));
            if (type == -1) {
                type = (int) cu.longAt(cu.skipLong(pl));
            }

        } while (db.next(cu, pl));

        return new AncestorLink(Type.fromValue(type), revids);
    }

    @Override
    public String toString() {
        return "AncestorLink[" + revids + "," + type + "]";
    }

}
