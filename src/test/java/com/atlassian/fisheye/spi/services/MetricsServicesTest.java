package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The repository metrics services of the running program's context over a scanned Git
 * repository: commit counts, filtered by committer, and the recent changesets of a committer.
 */
public class MetricsServicesTest {
    private static final String REPOSITORY = ScannedRepositoryInstance.REPOSITORY_NAME;

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void countsAndListsTheScannedCommits() {
        ChangesetMetricsService metrics = fe.getContext().getBean(ChangesetMetricsService.class);
        assertEquals(Long.valueOf(4), metrics.getChangesetCount(REPOSITORY, metrics.getQueryBuilder().build()));
        assertEquals(Long.valueOf(2), metrics.getChangesetCount(REPOSITORY, metrics.getQueryBuilder().committer("bob <bob@example.com>").build()));

        RecentChangesetsService recent = fe.getContext().getBean(RecentChangesetsService.class);
        List<String> comments = new ArrayList<String>();
        for (ChangesetDataFE changeset : recent.listChangesets(REPOSITORY, recent.getQueryBuilder().committer("alice <alice@example.com>").build())) {
            comments.add(changeset.getComment().trim());
        }
        assertEquals("[change feature.txt, first]", comments.toString());
    }
}
