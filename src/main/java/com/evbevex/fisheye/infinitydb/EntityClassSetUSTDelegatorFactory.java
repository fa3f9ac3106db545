/*
 * Chooses, per table, whether to wrap a UniqueStringTable in CachingUniqueStringTable. A table
 * whose id is an _EntityClass listed in DIRECT_TABLES is returned as it is; every other table gets
 * the caching wrapper.
 */
package com.evbevex.fisheye.infinitydb;

import com.atlassian.guava.collect.ImmutableSet;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import java.util.Set;

/**
 * {@link UniqueStringTable.DelegatorFactory} that caches using {@link CachingUniqueStringTable}
 * for all except those specified explicitly.
 */
public class EntityClassSetUSTDelegatorFactory implements UniqueStringTable.DelegatorFactory {
    /**
     * Tables that skip the in-memory cache; it holds one entry, E_SUFFIXPATHS.
     */
    private static final Set<_EntityClass> DIRECT_TABLES = ImmutableSet.of(
            CommonSchema.E_SUFFIXPATHS
    );

    public UniqueStringTable delegate(UniqueStringTable delegate) {
        final Object tableId = delegate.getTableId();
        // The instanceof check means table ids of other types always take the caching path.
        if (tableId instanceof _EntityClass && DIRECT_TABLES.contains(tableId)) {
            return delegate;
        }
        return new CachingUniqueStringTable(delegate);
    }
}
