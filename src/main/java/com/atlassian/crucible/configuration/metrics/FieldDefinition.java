package com.atlassian.crucible.configuration.metrics;

import com.evbevex.crucible.model.CustomField;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One metric field of a metrics configuration version: its name, label, value type and, for a
 * field of predefined choices, the choices (label to value) in document order.
 */
public class FieldDefinition {
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_STRING = "string";

    private final int configVersion;
    private final String name;
    private final String label;
    private final String type;
    private final Map<String, Integer> entries;

    public FieldDefinition(int configVersion, String name, String label, String type, Map<String, Integer> entries) {
        this.configVersion = configVersion;
        this.name = name;
        this.label = label;
        this.type = type;
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(entries));
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    /**
     * @return true if the value must be one of the field's predefined choices
     */
    public boolean isExclusiveSet() {
        return !entries.isEmpty();
    }

    /**
     * @return the choices, label to value, in document order; empty for a free field
     */
    public Set<Map.Entry<String, Integer>> getNamedEntries() {
        return entries.entrySet();
    }

    /**
     * Makes the stored value of this field from a submitted value (its text is used). For a field
     * of choices the value may be the choice's label or its number; the field then keeps both.
     *
     * @throws IllegalArgumentException if the value is not one of the choices or not a number
     *                                  for an integer field
     */
    public CustomField makeCustomField(Object submitted) {
        String value = String.valueOf(submitted);
        if (isExclusiveSet()) {
            Integer id = entries.get(value);
            if (id != null) {
                return new CustomField(name, configVersion, id, value);
            }
            for (Map.Entry<String, Integer> entry : entries.entrySet()) {
                if (entry.getValue().toString().equals(value.trim())) {
                    return new CustomField(name, configVersion, entry.getValue(), entry.getKey());
                }
            }
            throw new IllegalArgumentException("'" + value + "' is not a valid value for " + name);
        }
        if (TYPE_INTEGER.equals(type)) {
            try {
                return new CustomField(name, configVersion, Integer.valueOf(value.trim()), null);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + value + "' is not a number, as " + name + " requires");
            }
        }
        return new CustomField(name, configVersion, null, value);
    }

    public String toString() {
        return name + entries.keySet();
    }
}
