package com.atlassian.crucible.spi.services;

/**
 * Work that {@link ImpersonationService} runs as another user.
 */
public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
