/*
 * Upgrades a Subversion repository cache by converting its two slurp progress marks into
 * per-changeset indexing states and matching scan properties. Each stored changeset at or below
 * the phase-two mark becomes COMPLETE, with versions recorded for each state. A changeset at or
 * below only the phase-one mark becomes INFILLED. A mark of -1 means that phase was never reached.
 * After the changes are committed, the new version is written to the stored properties and to the
 * cache.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.upgrade.AbstractRepositoryVersionUpgradeTask;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class Svn2UpgradeTask extends AbstractRepositoryVersionUpgradeTask
{

    public Svn2UpgradeTask()
    {
        super(ImmutableMap.of(ScmType.SVN, 25));
    }

    @Override
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException
    {
        Svn2Cache cache = (Svn2Cache) engine.getInternalRevisionCache();
        long phase1 = cache.getScanProperty(CommonProperties.PHASE1_SLURP.value, -1L);
        long phase2 = cache.getScanProperty(CommonProperties.PHASE2_SLURP.value, -1L);
        SvnChangeSetDAO changeSetDAO = cache.getChangeSetDAO();

        long currentMetadataVersion = cache.getMetadataVersion();

        for (SvnChangeSet changeSet : changeSetDAO.getChangeSets())
        {
            // The phase-two mark is checked first, so an id covered by both marks ends COMPLETE.
            // For example, with phase1 500 and phase2 300, id 200 becomes COMPLETE, 400 becomes
            // INFILLED and 600 keeps its state.
            if (phase2 != -1 && changeSet.getLongId() <= phase2)
            {
                changeSetDAO.setIndexingStateVersion(changeSet.getId(), ChangeSetIndexingState.METADATA_INDEXED, currentMetadataVersion);
                changeSetDAO.setIndexingStateVersion(changeSet.getId(), ChangeSetIndexingState.CONTENT_INDEXED, currentMetadataVersion);
                changeSetDAO.setIndexingStateVersion(changeSet.getId(), ChangeSetIndexingState.COMPLETE, 1L);
                changeSetDAO.setIndexingState(changeSet.getId(), ChangeSetIndexingState.COMPLETE);
            }
            else if (phase1 != -1 && changeSet.getLongId() <= phase1)
            {
                changeSetDAO.setIndexingState(changeSet.getId(), ChangeSetIndexingState.INFILLED);
            }
            // storeCsid runs for every changeset, whichever branch was taken.
            changeSetDAO.storeCsid(changeSet);
        }

        // Scan progress properties are set only for phases that were reached.
        if (phase1 != -1L)
        {
            cache.setScanProperty(CommonProperties.COUNT_EMPTY_FLAG.value, 1L);
            cache.setScanProperty(CommonProperties.LAST_INFILL.value, phase1);
            cache.setScanProperty(CommonProperties.INITIAL_INDEX_TARGET.value, phase1);
        }
        if (phase2 != -1L)
        {
            cache.setScanProperty(CommonProperties.LAST_WRAPUP.value, phase2);
            cache.setScanProperty(CommonProperties.CONTENT_LAST_INDEXED.value, phase2);
        }

        // The commit happens before the version is recorded, so the version is not advanced when
        // the commit throws.
        Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
        cache.commit();

        props.setVersion(upgradedToVersion);
        props.store();
        cache.setVersion(upgradedToVersion);
    }

    @Override
    public String getName()
    {
        return "Svn Upgrade";
    }
}
