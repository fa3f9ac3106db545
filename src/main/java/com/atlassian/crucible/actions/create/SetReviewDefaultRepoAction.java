package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.model.managers.LogManager;

import org.apache.commons.lang.StringUtils;

public class SetReviewDefaultRepoAction extends ReviewBaseAction {

    private String repoName;
    private String target;

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String execute() throws Exception {
        // Users without canModFiles get "AccessError" before any transaction begins.
        if (!canModFiles()) return "AccessError";

        try {
            beginTx();
            // StringUtils.equals treats two nulls as equal, so setting the current value, or null
            // when none is set, skips both the log entry and the update. The old value is logged
            // before it is overwritten.
            if (!StringUtils.equals(repoName, getReview().getDefaultSource())) {
                LogManager.logReviewPropertyChanged(
                        LogManager.ReviewMutableProperties.REPOSITORY,
                        getReview(),
                        getCurrentUser(),
                        getReview().getDefaultSource(), repoName);
                getReview().setDefaultSource(repoName);
            }
            commitTx();

            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
