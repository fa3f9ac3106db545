/*
 * Upgrades one repository's cache to a newer data layout. upgradeRepository runs four per-table
 * upgrade tasks in list order, then rebuilds the filename search data and the suffix path index,
 * and then deletes the idx3 directory. Only after all of that does it record the new version. The
 * new version comes from canUpgrade, using the repository type and the version stored in the
 * properties. The cache is committed before the properties and the cache's own version are
 * updated.
 */
package com.evbevex.fisheye.rep.upgrade;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.UpgradeBranchList;
import com.evbevex.fisheye.rep.impl.UpgradeChangeSetDB;
import com.evbevex.fisheye.rep.impl.UpgradeChangesetAncestry;
import com.evbevex.fisheye.rep.impl.UpgradeDataFilenameSearch;
import com.evbevex.fisheye.rep.impl.UpgradeGitAuthorNames;
import com.evbevex.fisheye.rep.impl.UpgradeSuffixPathIndex;
import com.evbevex.fisheye.rep.impl.UpgradeTask;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Version26RepoUpgradeTask extends AbstractRepositoryVersionUpgradeTask {

  public Version26RepoUpgradeTask() {
    // Gives the parent class one version number for each of the five SCM types; canUpgrade below
    // reads these.
    super(ImmutableMap.of(ScmType.CVS, 13, ScmType.SVN, 23, ScmType.P4, 3, ScmType.HG, 3, ScmType.GIT, 11));
  }

  public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props) throws IOException {
    // The tasks run in this order, and each one receives the same engine and status objects.
    List<UpgradeTask> upgradeTasks = Arrays.<UpgradeTask>asList(new UpgradeChangeSetDB(), new UpgradeChangesetAncestry(),
        new UpgradeBranchList(), new UpgradeGitAuthorNames()
    );
    InternalRevisionCache cache = engine.getInternalRevisionCache();
    RepositoryStatus status = engine.getStatus();
    for (UpgradeTask task : upgradeTasks) {
      task.upgrade(engine, status);
    }
    upgradeSearchData(engine, cache);
    upgradeSuffixPathIndex(engine, cache);
    cleanupIdx3(engine);

    // The target version is worked out from the version stored before this upgrade, so it must be
    // read before props.setVersion below overwrites it.
    Integer upgradedToVersion = canUpgrade(cache.getRepositoryType(), props.getVersion());
    // Committing first means that if commit throws, neither the stored properties nor the cache
    // version are changed.
    cache.commit();
    props.setVersion(upgradedToVersion);
    props.store();
    cache.setVersion(upgradedToVersion);
  }

  /** Delete the now-obsolete 'idx3' index */
  private void cleanupIdx3(RepositoryEngine engine) {
    File idx3 = new File(engine.getCacheDir(), "idx3");
    // The directory is removed only if it exists, so running this step again on an already
    // upgraded cache just skips it.
    if (idx3.exists()) {
      Logs.APP_LOG.info("Deleting outdated changeset index for repository " + engine.getName());
      com.evbevex.fisheye.io.IOHelper.recursiveDelete(idx3, 10, true);
    }
  }

  /** Upgrade the filename search data and its buckets */
  private void upgradeSearchData(RepositoryEngine engine, InternalRevisionCache cache) throws DbException {
    UpgradeDataFilenameSearch up = new UpgradeDataFilenameSearch(engine.getName(),
      engine.getStatus(),
      cache.getInfDb(),
      cache.getStringTables(),
      cache.isCaseSensitive(),
      engine.getLinecountCalculator());
    // The filename data is upgraded before its buckets are initialised against the same cache.
    up.upgradeIfNecessary();
    up.initAndUpgradeBuckets(cache);
  }

  /**
   * Upgrade the "SuffixPathIndex" InfinityDB
   */
  private void upgradeSuffixPathIndex(RepositoryEngine engine, InternalRevisionCache cache) throws DbException {
    UpgradeSuffixPathIndex up = new UpgradeSuffixPathIndex(engine.getName(),
      engine.getStatus(),
      cache.getInfDb(),
      cache.getStringTables(),
      cache.isCaseSensitive());
    up.upgradeIfNecessary();
  }

  public String getName() {
    return "2.6 RepositoryUpgrade";
  }
}
