/*
 * Lays out the comment form as a text area, a Defect checkbox, a hidden error label, and Post and
 * Cancel buttons. Getters and setters let a presenter fill, read and wire the form without
 * reaching its widgets. The buttons are offered only as HasClickHandlers, so callers can add click
 * handlers but can change the buttons only through setEnabled.
 */
package com.atlassian.fecru.gwt.comments.client.ui;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;

/**
 * The form a comment is written in: its text, whether it is a defect, and save and cancel.
 */
public class CommentEditDisplay extends Composite {
    private final TextArea text = new TextArea();
    private final CheckBox defect = new CheckBox("Defect");
    private final Button save = new Button("Post");
    private final Button cancel = new Button("Cancel");
    private final Label error = new Label();

    public CommentEditDisplay() {
        FlowPanel panel = new FlowPanel();
        panel.setStyleName("comment-edit");
        text.setStyleName("comment-edit-text");
        error.setStyleName("comment-edit-error");
        error.setVisible(false);
        panel.add(text);
        panel.add(defect);
        panel.add(error);
        panel.add(save);
        panel.add(cancel);
        initWidget(panel);
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String value) {
        text.setText(value);
    }

    public boolean isDefect() {
        return defect.getValue();
    }

    public void setDefect(boolean value) {
        defect.setValue(value);
    }

    public HasClickHandlers getSaveButton() {
        return save;
    }

    public HasClickHandlers getCancelButton() {
        return cancel;
    }

    /**
     * Disables the buttons while a save is under way.
     */
    public void setEnabled(boolean enabled) {
        // The text area and checkbox stay editable; only the two buttons are disabled.
        save.setEnabled(enabled);
        cancel.setEnabled(enabled);
    }

    public void showError(String message) {
        error.setText(message);
        // A null message hides the label, so showError(null) clears an error that is shown.
        error.setVisible(message != null);
    }

    public void focus() {
        text.setFocus(true);
    }
}
