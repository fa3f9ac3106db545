package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;

import java.util.Map;

/**
 * Something that carries metric fields (a review or a comment), defined by the metrics
 * configuration version in force for its review.
 */
public interface CustomFieldList {
    Map<String, FieldDefinition> getFieldDefinitions();

    CustomField getFieldByName(String name);

    void addField(CustomField field);

    void removeField(CustomField field);

    void clearFields();
}
