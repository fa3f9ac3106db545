package com.atlassian.fecru.gwt.snippet.client.ui.events;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Lines of the snippet were selected for an inline comment: a new one, or the comment being
 * edited (editedCommentId). No lines means the selection was cleared.
 */
public class CreateInlineCommentEvent extends GwtEvent<CreateInlineCommentEventHandler> {
    public static final Type<CreateInlineCommentEventHandler> TYPE = new Type<CreateInlineCommentEventHandler>();

    private final int[] lines;
    private final Integer editedCommentId;

    public CreateInlineCommentEvent(int[] lines, Integer editedCommentId) {
        this.lines = lines;
        this.editedCommentId = editedCommentId;
    }

    public int[] getLines() {
        return lines;
    }

    public Integer getEditedCommentId() {
        return editedCommentId;
    }

    /**
     * @return the first selected line; there must be one
     */
    public int getLowestLine() {
        int lowest = lines[0];
        for (int line : lines) {
            lowest = Math.min(lowest, line);
        }
        return lowest;
    }

    public Type<CreateInlineCommentEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(CreateInlineCommentEventHandler handler) {
        handler.onCreateInlineCommentEvent(this);
    }
}
