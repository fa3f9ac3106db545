package com.atlassian.crucible.spi.data;

/**
 * Where a patch is anchored: repository, path in it, and the number of leading path components
 * stripped from the patch's file names.
 */
public class AnchorData {
    private final String anchorRepository;
    private final String anchorPath;
    private final int stripCount;

    public AnchorData(String anchorRepository, String anchorPath, int stripCount) {
        this.anchorRepository = anchorRepository;
        this.anchorPath = anchorPath;
        this.stripCount = stripCount;
    }

    public String getAnchorRepository() {
        return anchorRepository;
    }

    public String getAnchorPath() {
        return anchorPath;
    }

    public int getStripCount() {
        return stripCount;
    }
}
