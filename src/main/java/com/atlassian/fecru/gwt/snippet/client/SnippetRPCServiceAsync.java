/*
 * Each method mirrors the SnippetRPCService method of the same name, with the result type moved
 * into a trailing callback, following GWT's pairing of a service with its async interface.
 */
package com.atlassian.fecru.gwt.snippet.client;

import com.atlassian.fecru.gwt.snippet.shared.InitialLoadAction;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The browser side of {@link SnippetRPCService}: each call answers through its callback.
 */
public interface SnippetRPCServiceAsync {
    /**
     * Failures, including a UserMessageException from the server, reach the callback's onFailure
     * rather than being thrown.
     */
    void editInlineReplyComment(String permaId, InlineCommentModel commentModel, AsyncCallback<InlineCommentModel> callback);

    void createInlineComment(String permaId, InlineCommentModel commentModel, AsyncCallback<InlineCommentModel> callback);

    void editInlineComment(String permaId, InlineCommentModel commentModel, AsyncCallback<InlineCommentModel> callback);

    void deleteComment(String permaId, int commentId, AsyncCallback<Boolean> callback);

    void createInlineReplyComment(String permaId, int parentId, InlineCommentModel commentModel, AsyncCallback<InlineCommentModel> callback);

    void initialLoad(String permaid, boolean isPrint, AsyncCallback<InitialLoadAction> callback);
}
