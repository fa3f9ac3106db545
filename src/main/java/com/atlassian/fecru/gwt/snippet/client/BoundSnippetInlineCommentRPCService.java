/*
 * Adapts the snippet RPC service to the generic CommentRPCService the comment widgets use, binding
 * each call to one review perma id and file id. A negative parent id picks the top-level call and
 * any other the reply call, and every saved comment is first copied onto this file.
 */
package com.atlassian.fecru.gwt.snippet.client;

import com.atlassian.fecru.gwt.comments.client.ui.CommentRPCService;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The comment operations of one snippet review's file: comments are saved against that review
 * and file, replies under their parent.
 */
public class BoundSnippetInlineCommentRPCService implements CommentRPCService<InlineCommentModel> {
    private final SnippetRPCServiceAsync service;
    private final String permaId;
    private final int frxId;

    public BoundSnippetInlineCommentRPCService(SnippetRPCServiceAsync service, String permaId, int frxId) {
        this.service = service;
        this.permaId = permaId;
        this.frxId = frxId;
    }

    /**
     * Copies every field but stamps the bound frxId, so comments are saved on this file whatever
     * frxId they carried.
     */
    private InlineCommentModel onThisFile(InlineCommentModel c) {
        return new InlineCommentModel(c.getId(), c.getText(), c.getHtml(), c.getAuthor(), c.getCreateDate(), c.isEditable(),
                c.isReplyable(), c.isDefect(), c.isDraft(), frxId, c.getLines());
    }

    public void createComment(int parentId, InlineCommentModel comment, AsyncCallback<InlineCommentModel> callback) {
        // Example: parentId -1 creates a top-level comment; parentId 0 or 42 creates a reply under
        // that id.
        if (parentId < 0) {
            service.createInlineComment(permaId, onThisFile(comment), callback);
        } else {
            service.createInlineReplyComment(permaId, parentId, onThisFile(comment), callback);
        }
    }

    public void updateComment(int parentId, InlineCommentModel comment, AsyncCallback<InlineCommentModel> callback) {
        if (parentId < 0) {
            service.editInlineComment(permaId, onThisFile(comment), callback);
        } else {
            // The reply edit call takes no parent id; the comment's own id identifies it.
            service.editInlineReplyComment(permaId, onThisFile(comment), callback);
        }
    }

    public void deleteComment(int id, AsyncCallback<Boolean> callback) {
        service.deleteComment(permaId, id, callback);
    }
}
