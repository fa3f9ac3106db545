/*
 * Builds the widget for one comment inside the given panel: a header with author and date, the
 * comment's HTML body, Edit and Delete buttons when the comment is editable, and its replies,
 * shown read-only. Editing is split between this class and the event bus. edit() puts a
 * CommentEditDisplay in place of the body and hands it to the subclass's startEditing, and the
 * form comes down again only when an EndEditCommentEvent with this comment's id arrives. The
 * display field is non-null exactly while the form is open. Deleting goes through the RPC service
 * and, on success, removes the widget and stops listening for events.
 */
package com.atlassian.fecru.gwt.comments.client.ui;

import com.atlassian.fecru.gwt.comments.client.ui.events.CommentDeletedEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EditCommentEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEventHandler;
import com.atlassian.fecru.gwt.comments.client.util.CommentUtil;
import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;

import java.util.List;

/**
 * Shows one comment with its replies, and lets it be edited or deleted. The edit form and how it
 * is saved come from the subclass.
 */
public abstract class CommentContainer<M extends CommentModel, W extends Panel> {
    protected final int parentId;
    protected final int id;
    protected final CommentRPCService<M> rpcService;
    protected final HandlerManager eventBus;
    private final W container;
    private final HTML body = new HTML();
    private CommentEditDisplay display;
    /**
     * Kept so the end-edit handler can be removed once the comment is deleted; without that it
     * would stay registered on the bus for a detached container.
     */
    private final HandlerRegistration endEditRegistration;
    protected M comment;

    protected CommentContainer(W container, int parentId, int id, M comment, CommentRPCService<M> rpcService, HandlerManager eventBus,
                               List<CommentGO> replies) {
        this.container = container;
        this.parentId = parentId;
        this.id = id;
        this.comment = comment;
        this.rpcService = rpcService;
        this.eventBus = eventBus;

        container.setStyleName("comment");
        // Gives the element an id that CommentUtil builds from the comment id; each reply below
        // gets one the same way from its own id.
        container.getElement().setId(CommentUtil.elementIdFor(id));
        // A null author gives an empty name instead of a failure.
        container.add(new Label(authorAndDate(comment.getAuthor() == null ? null : comment.getAuthor().getDisplayName(), comment.getCreateDate())));
        body.setStyleName("comment-body");
        body.setHTML(comment.getHtml());
        container.add(body);
        // Only editable comments get the buttons; edit() and delete() themselves do not look at
        // isEditable.
        if (comment.isEditable()) {
            FlowPanel actions = new FlowPanel();
            actions.setStyleName("comment-actions");
            actions.add(new Button("Edit", new ClickHandler() {
                public void onClick(ClickEvent event) {
                    edit();
                }
            }));
            actions.add(new Button("Delete", new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // The confirmation lives in the button handler, so a direct call to delete()
                    // asks nothing.
                    if (Window.confirm("Delete this comment?")) {
                        delete();
                    }
                }
            }));
            container.add(actions);
        }
        FlowPanel replyList = new FlowPanel();
        replyList.setStyleName("comment-replies");
        // Replies are drawn once, from the list given to the constructor, with no buttons and no
        // handlers of their own.
        for (CommentGO reply : replies) {
            FlowPanel replyPanel = new FlowPanel();
            replyPanel.setStyleName("comment reply");
            replyPanel.getElement().setId(CommentUtil.elementIdFor(reply.getId()));
            replyPanel.add(new Label(authorAndDate(reply.getAuthor() == null ? null : reply.getAuthor().getDisplayName(), reply.getCreateDate())));
            replyPanel.add(new HTML(reply.getHtml()));
            replyList.add(replyPanel);
        }
        container.add(replyList);

        // Each container adds its own handler to the shared bus. The id test picks out events for
        // this comment, display != null ignores them while no form is open, and the null check on
        // the event id avoids unboxing a null.
        endEditRegistration = eventBus.addHandler(EndEditCommentEvent.TYPE, new EndEditCommentEventHandler<M>() {
            public void onEndEditCommentEvent(EndEditCommentEvent<M> event) {
                if (display != null && event.getId() != null && event.getId() == CommentContainer.this.id) {
                    if (event.isSave()) {
                        // On save, the returned comment replaces the stored one and its HTML
                        // replaces the shown body; on cancel the old body simply reappears.
                        CommentContainer.this.comment = event.getComment();
                        body.setHTML(event.getComment().getHtml());
                    }
                    container.remove(display);
                    display = null;
                    body.setVisible(true);
                }
            }
        });
    }

    private static String authorAndDate(String author, java.util.Date date) {
        // Example: a null author with a date gives a leading space and then the formatted date;
        // both null give an empty string.
        return (author == null ? "" : author) + (date == null ? "" : " " + DateTimeFormat.getMediumDateTimeFormat().format(date));
    }

    public int getId() {
        return id;
    }

    public M getComment() {
        return comment;
    }

    /**
     * @return the widget showing the comment
     */
    public W getContainer() {
        return container;
    }

    /**
     * Starts the presenter that saves the form's changes to this comment.
     */
    protected abstract void startEditing(CommentEditDisplay display);

    /**
     * Replaces the comment's text with the edit form, unless it is already being edited.
     */
    public void edit() {
        if (display != null) {
            return;
        }
        // The form is created and stored before anything else, so a second Edit click while it is
        // open returns at the guard above.
        display = new CommentEditDisplay();
        body.setVisible(false);
        container.add(display);
        // startEditing runs before EditCommentEvent is fired, so the subclass's presenter is
        // already set up when listeners receive the form.
        startEditing(display);
        eventBus.fireEvent(new EditCommentEvent<M>(parentId, id, comment, display, true));
        display.focus();
    }

    public void delete() {
        rpcService.deleteComment(id, new AsyncCallback<Boolean>() {
            public void onSuccess(Boolean deleted) {
                // After removal the container takes no more end-edit events, and
                // CommentDeletedEvent carries only this comment's id.
                container.removeFromParent();
                endEditRegistration.removeHandler();
                eventBus.fireEvent(new CommentDeletedEvent(id));
            }

            public void onFailure(Throwable caught) {
                // On failure the comment stays on screen, and an alert with the server's message
                // is the only report.
                Window.alert("The comment could not be deleted: " + caught.getMessage());
            }
        });
    }
}
