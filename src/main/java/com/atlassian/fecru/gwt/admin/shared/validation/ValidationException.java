package com.atlassian.fecru.gwt.admin.shared.validation;

/**
 * A form failed validation; the messages say where and why.
 */
public class ValidationException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable {
    private ValidationMessages messages;

    protected ValidationException() {
    }

    public ValidationMessages getMessages() {
        return messages;
    }

    public ValidationException(ValidationMessages messages) {
        super(messages.toString());
        this.messages = messages;
    }
}
