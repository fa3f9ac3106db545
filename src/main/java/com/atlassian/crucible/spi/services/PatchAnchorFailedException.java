package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.AnchorData;

/**
 * A patch could not be anchored to the repository and path given in its {@link AnchorData}.
 */
public class PatchAnchorFailedException extends RuntimeException {
    private final AnchorData anchorData;

    public PatchAnchorFailedException(String message, AnchorData anchorData) {
        super(message);
        this.anchorData = anchorData;
    }

    public AnchorData getAnchorData() {
        return anchorData;
    }
}
