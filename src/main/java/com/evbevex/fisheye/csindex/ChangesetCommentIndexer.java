package com.evbevex.fisheye.csindex;

import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSetResolver;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.google.common.base.Function;

import java.util.Collections;
import java.util.List;

/**
 * Puts changeset comments into the cross-repository index: one comment as it is saved, or all
 * the comments of a repository when it is reindexed.
 */
public class ChangesetCommentIndexer {

    private static final int BATCH_SIZE = 1000;

    private final RepositoryStatus status;
    private final ChangesetIndexer csIndexer = new ChangesetIndexer();

    /**
     * @param status status of the repository whose comments are indexed, null when there is none
     */
    public ChangesetCommentIndexer(RepositoryStatus status) {
        this.status = status;
    }

    /**
     * Indexes the comment, if its repository is running.
     */
    public void indexComment(final ChangesetComment comment) throws DbException {
        RepositoryHandle handle = AppConfig.getsConfig().getRepositoryManager().getRepository(comment.getRepository());
        if (handle == null || !handle.isRunning()) {
            return;
        }
        try {
            handle.withEngine(new Function<RepositoryEngine, Void>() {
                public Void apply(RepositoryEngine engine) {
                    csIndexer.indexChangesetComments(engine.getCrossRepLuceneConnection(), engine.getRevisionCache(),
                            Collections.singletonList(comment.toInfo()).iterator(), status);
                    return null;
                }
            });
        } catch (RepositoryHandle.StateException e) {
            // stopped in the meantime: the comment is indexed when the repository is reindexed
        }
    }

    /**
     * Indexes all the comments of the repository, in batches.
     */
    public void indexComments(String repository, LuceneConnection<CrossRepLuceneIndexes> connection,
                              ChangeSetResolver<?> resolver) throws DbException {
        ChangesetCommentManager manager = SpringContext.getComponent("changesetCommentManager");
        int lastId = 0;
        while (status == null || !status.isStopRequested()) {
            List<ChangesetComment.Info> comments = manager.getCommentsForRep(repository, lastId, BATCH_SIZE);
            if (comments.isEmpty()) {
                return;
            }
            csIndexer.indexChangesetComments(connection, resolver, comments.iterator(), status);
            lastId = comments.get(comments.size() - 1).getId();
        }
    }
}
