/*
 * Holds one job read from a job form. The name and description have their own properties, and the
 * other fields go in a map kept in the order they were first set. getFields returns that map
 * itself, so changes made through it change the job.
 */
package com.evbevex.fisheye.perforce.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A p4 job: its name, description and other fields, as "p4 job -o" shows them.
 */
public class P4Job {

    private String name;
    private String description;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Setting a name again replaces its value but keeps the name's first position.
     */
    public void setField(String name, String value) {
        fields.put(name, value);
    }

    public String getField(String name) {
        return fields.get(name);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
