/*
 * Holds one side of one diff inside a patch as an immutable value, and converts it to and from the
 * string revision id that CrucibleRevision carries.
 */
package com.evbevex.crucible.revision.source;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.google.common.base.Objects;

/**
 * Identifies the from or the to side of a diff within a patch, encoded as patchId:driIndex:F|T.
 */
public class PatchRevision {
    private static final String FROM_MARKER = "F";
    private static final String TO_MARKER = "T";
    private static final String SEP = ":";

    public final int patchId;
    public final int driIndex;
    public final boolean isFrom;

    /**
     * Package-private, so outside callers build instances from a Patch and DiffRevisionsInfo or by
     * parsing an id.
     */
    PatchRevision(int patchId, int driIndex, boolean isFrom) {
        this.patchId = patchId;
        this.driIndex = driIndex;
        this.isFrom = isFrom;
    }

    public PatchRevision(Patch patch, DiffRevisionsInfo dri, boolean isFrom) {
        this(patch.getId(), dri.getIndex(), isFrom);
    }

    @Override
    public String toString() {
        // For patch 12, diff index 3 and the from side this gives "12:3:F", the exact form
        // fromCrucibleRevision parses back.
        return patchId + SEP + driIndex + SEP + (isFrom ? FROM_MARKER : TO_MARKER);
    }

    public static PatchRevision fromCrucibleRevision(CrucibleRevision revision) {
        return fromCrucibleRevision(revision.getRevision());
    }

    public static PatchRevision fromCrucibleRevision(String revId) {
        String[] split = revId.split(SEP);
        // split drops trailing empty parts, so "12:3:" yields two parts and is rejected. A
        // non-numeric first or second part makes Integer.valueOf throw NumberFormatException.
        if (split.length == 3 && (split[2].equals(FROM_MARKER) || split[2].equals(TO_MARKER))) {
            return new PatchRevision(Integer.valueOf(split[0]), Integer.valueOf(split[1]), FROM_MARKER.equals(split[2]));
        } else {
            throw new IllegalArgumentException("Not a patch revision id: " + revId);
        }
    }

    public PatchRevision getFromRevision() {
        // Returns this when it is already the from side, otherwise a new from-side revision for
        // the same patch and diff.
        return isFrom ? this : new PatchRevision(patchId, driIndex, true);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(patchId, driIndex, isFrom);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PatchRevision other = (PatchRevision) obj;
        // Equality compares all three fields, matching hashCode, so instances behave correctly as
        // map keys or set members.
        return Objects.equal(patchId, other.patchId) &&
                Objects.equal(driIndex, other.driIndex) &&
                Objects.equal(isFrom, other.isFrom);

    }
}
