/*
 * Represents a link from a revision to one or more parent revids, tagged with a Type whose integer
 * value can be stored and turned back into a constant with fromValue. Both constructors reject an
 * empty revid list and copy the given revids into a new IntArrayList. isMerge is true when the
 * link holds more than one parent. fromCu builds a link by reading successive entries starting at
 * position.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

public class AncestorLink {
    private final IntList revids;
    private final Type type;

    public static enum Type {
        DIRECT(0), BRANCHPOINT(1), COPY(2), MOVE(3);

        private int value;

        Type(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        /**
         * Linear scan over the constants; an unknown value such as 4 throws instead of returning
         * null.
         */
        public static Type fromValue(int value) {
            for (Type type : Type.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown AncestorLink.Type for value " + value);
        }
    }
    
    public AncestorLink(Type type, int... revids) {
        if(revids.length == 0) {
            throw new IllegalArgumentException("At least 1 parent revid must be provided");
        }

        // Copying means later changes to the caller's array do not alter this link.
        this.revids = new IntArrayList(revids);
        this.type = type;
    }

    public AncestorLink(Type type, IntList revids) {
        if (revids == null || revids.isEmpty()) {
            throw new IllegalArgumentException("At least 1 parent revid must be provided");            
        }

        this.revids = new IntArrayList(revids);
        this.type = type;
    }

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
    
    /**
     * @return true if this AncestorLink type has more than one parent, ie. is a
     * merge
     */
    public boolean isMerge() {
        // A link holding revids {5, 7} counts as a merge whatever its Type is.
        return revids.size() > 1;
    }

    public static AncestorLink fromCu(_ItemSpace db, _Cu cu, int position) throws IOException {
        IntList revids = new IntArrayList();
        int type = -1;
        // do/while: the entry at position is read before db.next is first consulted, so the list
        // gets at least one revid.
        do {
            revids.add((int) cu.longAt(position));

            // Only the first entry's type is kept; later entries contribute just their revid.
            if (type == -1) {
                // read type from the first element
                type = (int) cu.longAt(cu.skipLong(position));
            }
        } while(db.next(cu, position));

        // fromValue throws IllegalArgumentException if the stored type is not 0 to 3.
        return new AncestorLink(Type.fromValue(type), revids);
    }
    
    @Override
    public String toString() {
        return "AncestorLink[" + revids + "," + type + "]";
    }
}
