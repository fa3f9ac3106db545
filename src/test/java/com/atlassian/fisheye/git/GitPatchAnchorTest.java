package com.atlassian.fisheye.git;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.util.PatchAnchorHelper;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.assertEquals;

/**
 * Anchoring an uploaded Git patch to the scanned Git repository, to a chosen path as the anchor
 * action does: a Git patch names the revisions it applies to on its "index" lines.
 */
public class GitPatchAnchorTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void aPatchWithoutIndexLinesFindsNoRevisionToAnchorTo() throws Exception {
        DefaultReviewItemIndexer.doStart();
        CrucibleTestInstance.addUser(fe.getContext(), "alice", "alice@example.com");
        // bob's edit of src/Hello.java as git writes it, less its "index" line (ReviewPagesTest anchors it with the line)
        String patch = fe.run("git", "show", "--format=", "master~1").replaceAll("(?m)^index .*\n", "");
        assertEquals("false Crucible tried to anchor your patch to 'testrep', but did not find any matching revisions.", anchor(patch));
    }

    /** Uploads the patch to a new review and anchors it to the repository root, stripping one path component. */
    private String anchor(final String patch) throws Exception {
        final ReviewService reviewService = (ReviewService) fe.getBean("reviewService");
        final String permaId = CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) throws Exception {
                return reviewService.createReviewFromPatch(new ReviewData.Builder().setProjectKey("CR").setName("patch").build(), patch)
                        .getPermaId().getId();
            }
        });
        return CrucibleTestInstance.asUser(fe.getContext(), "alice", new TxCallback<String>() {
            public String doInTransaction(TransactionStatus status) throws Exception {
                Patch uploaded = PatchManager.findReviewPatches(((ReviewManager) fe.getBean("reviewManager")).getReviewByPermaId(permaId)).get(0);
                SourceFactory sources = (SourceFactory) fe.getBean("sourceFactory");
                Principal principal = fe.getContext().getBean(TxTemplate.class).getEffectivePrincipal();
                // a repository source holds the engine for the thread's disposer, as in a request
                Disposer.pushThreadInstance();
                try {
                    PatchAnchorHelper.PatchAnchorResult result = new PatchAnchorHelper().anchorPatchRevisions((ContentManager) fe.getBean("contentManager"),
                            uploaded, (PatchSource) sources.getSource("PATCH:" + uploaded.getId(), principal),
                            (RepositorySource) sources.getSource(ScannedRepositoryInstance.REPOSITORY_NAME, principal), 1, "");
                    return result.worked + " " + result.errorMsg;
                } finally {
                    Disposer.popThreadInstance();
                }
            }
        });
    }
}
