package com.evbevex.fisheye.rep.upgrade;

import com.atlassian.fecru.upgrade.DefaultUpgradeManager;
import com.atlassian.fecru.upgrade.RepositoryVersionUpgradeTask;
import com.atlassian.fisheye.git.GitScmConfig;
import com.atlassian.fisheye.hg.HgScmConfig;
import com.evbevex.fisheye.ScmType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The upgrade manager finds the repository upgrade tasks by their names and chains them, one
 * version a step, from the 2.6 upgrade (changeset ancestry, Git author names, filename search
 * data, suffix path index) up to the cache version the Git and Mercurial engines now write.
 */
public class RepositoryUpgradeTest {

    @Test
    public void oldGitAndHgCachesHaveAnUpgradePathToTheCurrentVersion() {
        DefaultUpgradeManager upgradeManager = (DefaultUpgradeManager) DefaultUpgradeManager.getInstance();
        assertEquals("[Version26RepoUpgradeTask, HeadFlagsUpgradeTask, NoOpRepoUpgradeTask, ChangesetRevCountRepoUpgradeTask,"
                        + " NoOpRepoUpgradeTask, ChangesetDenormalisationUpgradeTask, NoOpRepoUpgradeTask,"
                        + " BranchIndexingRepoUpgradeTask, NoOpRepoUpgradeTask]",
                names(upgradeManager.getUpgradePath(ScmType.GIT, 11, GitScmConfig.CACHE_VERSION)).toString());
        assertEquals("[Version26RepoUpgradeTask, HeadFlagsUpgradeTask, NoOpRepoUpgradeTask, ChangesetRevCountRepoUpgradeTask,"
                        + " NoOpRepoUpgradeTask, ChangesetDenormalisationUpgradeTask, NoOpRepoUpgradeTask,"
                        + " BranchIndexingRepoUpgradeTask]",
                names(upgradeManager.getUpgradePath(ScmType.HG, 3, HgScmConfig.CACHE_VERSION)).toString());
        // a cache older than any task is rescanned, not upgraded
        assertFalse(upgradeManager.isRepositoryUpgradable(ScmType.GIT, 10, GitScmConfig.CACHE_VERSION));
    }

    private static List<String> names(List<RepositoryVersionUpgradeTask> tasks) {
        List<String> names = new ArrayList<String>();
        for (RepositoryVersionUpgradeTask task : tasks) {
            names.add(task.getClass().getSimpleName());
        }
        return names;
    }
}
