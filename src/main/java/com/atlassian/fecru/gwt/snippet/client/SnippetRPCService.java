/*
 * Server-side GWT RPC contract for snippet review comments; the browser reaches it through
 * SnippetRPCServiceAsync, and a UserMessageException thrown here carries a message meant for the
 * user.
 */
package com.atlassian.fecru.gwt.snippet.client;

import com.atlassian.fecru.gwt.core.shared.UserMessageException;
import com.atlassian.fecru.gwt.snippet.shared.InitialLoadAction;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.google.gwt.user.client.rpc.RemoteService;

/**
 * Comments of snippet reviews: the initial load of a snippet page, and inline comments and
 * replies created, edited and deleted.
 */
public interface SnippetRPCService extends RemoteService {
    /**
     * Takes no parent id; the comment model's id picks the reply to change.
     */
    InlineCommentModel editInlineReplyComment(String permaId, InlineCommentModel commentModel)
            throws UserMessageException;

    InlineCommentModel createInlineComment(String permaId, InlineCommentModel commentModel)
            throws UserMessageException;

    InlineCommentModel editInlineComment(String permaId, InlineCommentModel commentModel)
            throws UserMessageException;

    Boolean deleteComment(String permaId, int commentId)
            throws UserMessageException;

    /**
     * Unlike createInlineComment, the parent's id is passed beside the model.
     */
    InlineCommentModel createInlineReplyComment(String permaId, int parentId, InlineCommentModel commentModel)
            throws UserMessageException;

    /**
     * The only call here that declares no UserMessageException.
     */
    InitialLoadAction initialLoad(String permaid, boolean isPrint);
}
