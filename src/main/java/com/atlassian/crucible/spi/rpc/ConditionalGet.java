package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.evbevex.fisheye.util.Pair;

import java.util.Date;

/**
 * A resource that can tell when it last changed (time and tag), so a client can skip fetching it
 * again while it is unchanged.
 */
public interface ConditionalGet<T> {
    Pair<Date, String> getLastChange() throws NotFoundException;
}
