package com.evbevex.fisheye.syntax;

import java.util.Map;

/**
 * A further condition on a rule's match.
 */
public interface MatchPredicate
{
    /**
     * @param matchRegions the match ("0") and its groups ("1", "2", ...)
     * @return whether the match counts
     */
    boolean checkMatch(InputState state, Map<String, Region> matchRegions);
}
