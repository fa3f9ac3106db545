/*
 * Keeps the user provider and source factory given at construction and passes the same pair to
 * every helper it creates.
 */
package com.atlassian.crucible.explorers;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.revision.source.SourceFactory;

/**
 * Makes a new {@link CrucibleChangeSetsHelper} for each use, since a helper collects changesets.
 */
public class CrucibleChangeSetsHelperFactory {
    private final EffectiveUserProvider effectiveUserProvider;
    private final SourceFactory sourceFactory;

    public CrucibleChangeSetsHelperFactory(EffectiveUserProvider effectiveUserProvider, SourceFactory sourceFactory) {
        this.effectiveUserProvider = effectiveUserProvider;
        this.sourceFactory = sourceFactory;
    }

    /**
     * Each call builds a new SimpleCrucibleChangeSetsHelper; the factory keeps no reference to it
     * and never hands out the same one twice.
     */
    public CrucibleChangeSetsHelper createCrucibleChangeSetsHelper() {
        return new SimpleCrucibleChangeSetsHelper(effectiveUserProvider, sourceFactory);
    }
}
