package com.atlassian.crucible.configuration.metrics;

import org.apache.xmlbeans.XmlError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Thrown when a metrics configuration document is malformed or does not follow the metrics
 * format. Each problem is one {@link XmlError}, with its line and column where known (-1 if not).
 */
public class XMLValidationException extends Exception {
    private final List<XmlError> errors;

    public XMLValidationException(Collection<XmlError> errors) {
        super(errors.isEmpty() ? "Invalid metrics configuration" : errors.iterator().next().getMessage());
        this.errors = new ArrayList<XmlError>(errors);
    }

    public List<XmlError> getErrors() {
        return errors;
    }
}
