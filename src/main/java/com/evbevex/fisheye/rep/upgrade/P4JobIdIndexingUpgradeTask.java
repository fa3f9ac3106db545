/*
 * Moves P4 repositories from version 5 to 6 by deleting the repository's entries from the
 * cross-repository Lucene index and then recording the new version in props and in the cache.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class P4JobIdIndexingUpgradeTask extends AbstractRepositoryVersionUpgradeTask {

    public P4JobIdIndexingUpgradeTask() {
        super(ImmutableMap.of(
            ScmType.P4, 5
        ));
    }

    @Override
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
        InternalRevisionCache cache = engine.getInternalRevisionCache();
        // Computed from the version props still holds, before the deletion and the version change
        // below.
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());

        engine.getCrossRepLuceneIndex().deleteRepFromIndex(engine.getName());
        // The version is recorded only after the deletion, so if the deletion throws, the stored
        // version stays at 5.
        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
    }

    @Override
    public String getName() {
        return "Add p4 job ids to Lucene index";
    }
}
