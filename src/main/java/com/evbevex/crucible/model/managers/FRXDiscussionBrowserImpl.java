/*
 * Maps the public FRXDiscussionBrowser calls onto the package-private flags of
 * DiscussionBrowserImpl and returns this, so chained calls keep the file-browser type; visit is
 * left to subclasses.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.discussion.DiscussionClause;
import com.evbevex.crucible.model.discussion.FRXDiscussionBrowser;

/**
 * Browser of one file's discussions; see {@link DiscussionBrowserImpl}.
 */
abstract class FRXDiscussionBrowserImpl extends DiscussionBrowserImpl implements FRXDiscussionBrowser {
    public FRXDiscussionBrowserImpl where(DiscussionClause clause) {
        super.where(clause);
        return this;
    }

    public FRXDiscussionBrowser includeFRXComments() {
        includeFRX();
        return this;
    }

    public FRXDiscussionBrowser includeInlineComments() {
        includeInline();
        return this;
    }
}
