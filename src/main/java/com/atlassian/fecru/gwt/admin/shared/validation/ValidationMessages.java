/*
 * Collects validation errors as a list of messages per field key. A LinkedHashMap keeps the fields
 * in the order their first error arrived. A field enters the map only together with a message, so
 * isEmpty and hasErrors need only test the keys.
 */
package com.atlassian.fecru.gwt.admin.shared.validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The problems found in a form, as messages by field name.
 */
public class ValidationMessages implements com.google.gwt.user.client.rpc.IsSerializable {
    private Map<String, List<String>> errors;

    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public ValidationMessages() {
        errors = new LinkedHashMap<String, List<String>>();
    }

    public ValidationMessages addError(String field, String message) {
        List<String> messages = errors.get(field);
        if (messages == null) {
            messages = new ArrayList<String>();
            errors.put(field, messages);
        }
        messages.add(message);
        // Returns this, so several addError calls can be chained.
        return this;
    }

    public void addAll(ValidationMessages other) {
        // Goes through addError, so the messages from other are appended to this object's own
        // lists instead of sharing other's list objects.
        for (Map.Entry<String, List<String>> entry : other.errors.entrySet()) {
            for (String message : entry.getValue()) {
                addError(entry.getKey(), message);
            }
        }
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    public boolean hasErrors(String field) {
        return errors.containsKey(field);
    }

    public String toString() {
        return errors.toString();
    }
}
