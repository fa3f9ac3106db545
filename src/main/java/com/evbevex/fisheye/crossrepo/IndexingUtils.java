package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetResolver;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

/**
 * Helpers shared by the cross-repository indexers.
 */
public final class IndexingUtils {

    private IndexingUtils() {
    }

    /**
     * The changesets of the given ids, looked up as the result is iterated; ids with no
     * changeset are left out.
     */
    public static Iterable<ChangeSet> csidsToNotNullChangeSets(Iterable<String> csids, final ChangeSetResolver<? extends ChangeSet> resolver) {
        return Iterables.filter(Iterables.transform(csids, new Function<String, ChangeSet>() {
            public ChangeSet apply(String csid) {
                return resolver.getChangeSet(csid);
            }
        }), Predicates.notNull());
    }
}
