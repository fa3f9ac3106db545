/*
 * Groups the patches of one source with a source name and a separate display name; the list is
 * stored as passed, so later changes to it show through getPatches.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The patches of one patch source of a review.
 */
public class PatchGroupData {
    private final List<PatchData> patches;
    private final String sourceName;
    private final String displayName;

    public PatchGroupData(List<PatchData> patches, String sourceName, String displayName) {
        this.patches = patches;
        this.sourceName = sourceName;
        this.displayName = displayName;
    }

    public List<PatchData> getPatches() {
        return patches;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
