/*
 * A GWT-serializable bean for the snippet's file, holding an int id and a map of InlineCommentGO
 * objects keyed by integer. Each field has a plain getter and setter. The map is stored and
 * returned by reference and is null until it is set.
 */
package com.atlassian.fecru.gwt.snippet.shared;

import com.atlassian.fecru.gwt.snippet.client.ui.comment.InlineCommentGO;
import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Map;

/**
 * The file (review item) of a snippet with its inline comments by id.
 */
public class FRXGO implements IsSerializable {
    private int id;
    private Map<Integer, InlineCommentGO> inlineComments;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<Integer, InlineCommentGO> getInlineComments() {
        return inlineComments;
    }

    public void setInlineComments(Map<Integer, InlineCommentGO> inlineComments) {
        this.inlineComments = inlineComments;
    }
}
