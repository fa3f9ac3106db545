/*
 * Comment widget for an inline snippet comment, built on the generic CommentContainer with a
 * FlowPanel body. Hovering the panel highlights the comment's lines through the LineSelector, and
 * leaving clears them. Starting an edit creates an InlineCommentEditPresenter, and an
 * EndEditCommentEvent carrying this comment's id destroys it; that bus listener is registered only
 * while the panel is attached.
 */
package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.comments.client.ui.CommentRPCService;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEventHandler;
import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.google.gwt.dom.client.LIElement;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.List;

/**
 * An inline comment beside the snippet: anchored to its first line, and highlighting its lines
 * while the pointer is over it.
 */
public class InlineCommentContainer extends CommentContainer<InlineCommentModel, FlowPanel> {
    private LIElement liElement;
    /**
     * Set by startEditing and cleared by the matching end-edit event.
     */
    private InlineCommentEditPresenter presenter;
    /**
     * Non-null exactly while the end-edit handler is registered on the bus.
     */
    private HandlerRegistration endEditRegistration;

    public InlineCommentContainer(int parentId, int id, InlineCommentModel comment, CommentRPCService<InlineCommentModel> rpcService,
                                  HandlerManager eventBus, List<CommentGO> replies, final LineSelector lineSelector) {
        super(new FlowPanel(), parentId, id, comment, rpcService, eventBus, replies);
        getContainer().addStyleName("inline-comment");
        getContainer().addDomHandler(new MouseOverHandler() {
            public void onMouseOver(MouseOverEvent event) {
                // Reads the comment field when the pointer enters, not when the handler was made.
                lineSelector.selectLines(InlineCommentContainer.this.comment.getLines());
            }
        }, MouseOverEvent.getType());
        getContainer().addDomHandler(new MouseOutHandler() {
            public void onMouseOut(MouseOutEvent event) {
                lineSelector.clearSelected();
            }
        }, MouseOutEvent.getType());
        final EndEditCommentEventHandler<InlineCommentModel> endEditHandler = new EndEditCommentEventHandler<InlineCommentModel>() {
            public void onEndEditCommentEvent(EndEditCommentEvent<InlineCommentModel> event) {
                // The null check keeps a null Integer from being unboxed, as for a cancelled new
                // comment; the comparison then unboxes and matches only this container's id, so
                // edits of other comments leave this form alone.
                if (presenter != null && event.getId() != null && event.getId() == InlineCommentContainer.this.id) {
                    presenter.destroy();
                    presenter = null;
                }
            }
        };
        getContainer().addAttachHandler(new AttachEvent.Handler() {
            public void onAttachOrDetach(AttachEvent event) {
                if (event.isAttached()) {
                    // Attach can fire again after a detach; the guard keeps one registration at a
                    // time.
                    if (endEditRegistration == null) {
                        endEditRegistration = InlineCommentContainer.this.eventBus.addHandler(EndEditCommentEvent.TYPE, endEditHandler);
                    }
                } else if (endEditRegistration != null) {
                    // Removing on detach stops a widget off the page from reacting to bus events
                    // and lets the bus drop it.
                    endEditRegistration.removeHandler();
                    endEditRegistration = null;
                }
            }
        });
    }

    protected void startEditing(CommentEditDisplay display) {
        // Hands the form to a new presenter, which fills it from the comment and saves through
        // rpcService.
        presenter = new InlineCommentEditPresenter(rpcService, eventBus, display, parentId, id, comment);
    }

    public LIElement getLiElement() {
        return liElement;
    }

    /**
     * @param liElement the line the comment is shown beside
     */
    public void setLiElement(LIElement liElement) {
        this.liElement = liElement;
    }
}
