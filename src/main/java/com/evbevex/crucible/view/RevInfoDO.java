package com.evbevex.crucible.view;

import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Collections;
import java.util.List;

/**
 * The history of a review file's path in its source, for choosing revisions to show: revisions by
 * branch.
 */
public class RevInfoDO {
    private final Review review;
    private final Source source;
    private final Path path;
    private final Integer revisionId;
    private final FileHistoryExplorer history;
    private final ContentManager contentManager;

    /**
     * @param history null when the source has no file history
     */
    public RevInfoDO(Review review, Source source, Path path, Integer revisionId, FileHistoryExplorer history,
                     ContentManager contentManager) {
        this.review = review;
        this.source = source;
        this.path = path;
        this.revisionId = revisionId;
        this.history = history;
        this.contentManager = contentManager;
    }

    public Review getReview() {
        return review;
    }

    public Source getSource() {
        return source;
    }

    public Path getPath() {
        return path;
    }

    /**
     * @return the id of the review's revision of the file
     */
    public Integer getRevisionId() {
        return revisionId;
    }

    public List<String> getBranchNames() {
        return history == null ? Collections.<String>emptyList() : history.getBranchNames();
    }

    public List<RevInfoKey> getRevisions(String branch) {
        return history == null ? Collections.<RevInfoKey>emptyList() : history.getRevisions(branch);
    }
}
