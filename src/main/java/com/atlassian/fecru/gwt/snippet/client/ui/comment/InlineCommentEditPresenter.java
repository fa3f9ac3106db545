/*
 * Drives an inline comment's edit form: it fills the form from the original comment, tracks line
 * selections, and on save validates the text, builds an edited comment and sends it through the
 * CommentRPCService, creating when there is no id and updating otherwise. Outcomes go out on the
 * event bus: a successful save fires CommentAddedEvent for a new comment and then
 * EndEditCommentEvent, while cancel fires EndEditCommentEvent with the original. Whoever owns the
 * presenter must call destroy to drop its handlers and remove the form.
 */
package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.comments.client.ui.CommentRPCService;
import com.atlassian.fecru.gwt.comments.client.ui.events.CommentAddedEvent;
import com.atlassian.fecru.gwt.comments.client.ui.events.EndEditCommentEvent;
import com.atlassian.fecru.gwt.snippet.client.ui.events.CreateInlineCommentEvent;
import com.atlassian.fecru.gwt.snippet.client.ui.events.CreateInlineCommentEventHandler;
import com.atlassian.fecru.gwt.snippet.shared.InlineCommentModel;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves an inline comment from its edit form: a new comment (no id) is created, an existing one
 * updated. Lines selected while the form is open become the comment's lines.
 */
public class InlineCommentEditPresenter {
    private final CommentRPCService<InlineCommentModel> rpcService;
    private final HandlerManager eventBus;
    private final CommentEditDisplay display;
    private final int parentId;
    private final Integer id;
    private final InlineCommentModel original;
    /**
     * Every handler the presenter adds, kept so destroy can remove them all.
     */
    private final List<HandlerRegistration> registrations = new ArrayList<HandlerRegistration>();
    /**
     * Starts as the original's lines and is replaced by each non-empty selection.
     */
    private int[] lines;

    public InlineCommentEditPresenter(CommentRPCService<InlineCommentModel> rpcService, HandlerManager eventBus, CommentEditDisplay display,
                                      int parentId, Integer id, InlineCommentModel original) {
        this.rpcService = rpcService;
        this.eventBus = eventBus;
        this.display = display;
        this.parentId = parentId;
        this.id = id;
        this.original = original;
        this.lines = original.getLines();

        display.setText(original.getText());
        display.setDefect(original.isDefect());
        registrations.add(eventBus.addHandler(CreateInlineCommentEvent.TYPE, new CreateInlineCommentEventHandler() {
            public void onCreateInlineCommentEvent(CreateInlineCommentEvent event) {
                // An empty selection is ignored, so clearing the highlight does not wipe the
                // comment's lines.
                if (event.getLines().length > 0) {
                    lines = event.getLines();
                }
            }
        }));
        registrations.add(display.getSaveButton().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                save();
            }
        }));
        registrations.add(display.getCancelButton().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Cancel does not remove the form itself; it reports the original comment unsaved
                // and leaves closing to listeners.
                eventBus().fireEvent(new EndEditCommentEvent<InlineCommentModel>(InlineCommentEditPresenter.this.parentId,
                        InlineCommentEditPresenter.this.id, InlineCommentEditPresenter.this.original, false));
            }
        }));
    }

    private HandlerManager eventBus() {
        return eventBus;
    }

    private void save() {
        // Example: text of three spaces trims to length 0 and is rejected before any call.
        if (display.getText().trim().length() == 0) {
            display.showError("You must enter a comment");
            return;
        }
        display.showError(null);
        // Disabled while the call is pending so further clicks cannot send the same save again.
        display.setEnabled(false);
        // A new comment gets id 0; text and defect come from the form, lines from the latest
        // selection, and the rest from the original.
        InlineCommentModel edited = new InlineCommentModel(id == null ? 0 : id, display.getText(), original.getHtml(), original.getAuthor(),
                original.getCreateDate(), original.isEditable(), original.isReplyable(), display.isDefect(), original.isDraft(),
                original.getFrxId(), lines);
        AsyncCallback<InlineCommentModel> callback = new AsyncCallback<InlineCommentModel>() {
            public void onSuccess(InlineCommentModel saved) {
                display.setEnabled(true);
                // Only a new comment announces itself as added, before the end-edit event that
                // both cases fire.
                if (id == null) {
                    eventBus.fireEvent(new CommentAddedEvent<InlineCommentModel>(parentId, saved.getId(), saved));
                }
                eventBus.fireEvent(new EndEditCommentEvent<InlineCommentModel>(parentId, saved.getId(), saved, true));
            }

            public void onFailure(Throwable caught) {
                display.setEnabled(true);
                // The form stays open with the failure's message so the user can retry.
                display.showError(caught.getMessage());
            }
        };
        if (id == null) {
            rpcService.createComment(parentId, edited, callback);
        } else {
            rpcService.updateComment(parentId, edited, callback);
        }
    }

    /**
     * Stops listening and removes the form from the page.
     */
    public void destroy() {
        for (HandlerRegistration registration : registrations) {
            registration.removeHandler();
        }
        // Cleared so a second destroy removes nothing twice.
        registrations.clear();
        display.removeFromParent();
    }
}
