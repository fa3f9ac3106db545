package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;

/**
 * The requested review, comment, project or user does not exist.
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }

    /**
     * @param id the perma id that was not found
     */
    public NotFoundException(String message, PermId<?> id) {
        super(message);
    }
}
