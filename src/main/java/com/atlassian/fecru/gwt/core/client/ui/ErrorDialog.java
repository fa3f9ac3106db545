/*
 * Modal dialog that collects error messages as labels and shows them centred until its Close
 * button hides it.
 */
package com.atlassian.fecru.gwt.core.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

/**
 * A modal dialog listing error messages, closed with its button.
 */
public class ErrorDialog extends DialogBox {
    private final FlowPanel errors = new FlowPanel();

    public ErrorDialog() {
        // Not auto-hiding and modal, so clicks outside neither close it nor reach the page.
        super(false, true);
        setText("Error");
        FlowPanel content = new FlowPanel();
        content.add(errors);
        content.add(new Button("Close", new ClickHandler() {
            public void onClick(ClickEvent event) {
                hide();
            }
        }));
        setWidget(content);
    }

    public void addError(String message) {
        // Messages accumulate; nothing here removes earlier ones.
        errors.add(new Label(message));
    }

    @Override
    public void show() {
        super.show();
        // Centred after showing so that the dialog's rendered size is used.
        center();
    }
}
