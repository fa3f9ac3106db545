package com.evbevex.crucible.model;

import java.io.Serializable;

/**
 * The value of one metric field of a review or comment, e.g. "rank" = "Major". A field of
 * predefined choices stores the choice's id in intVal and its label in stringVal.
 */
public class CustomField implements Serializable {
    private Integer id;
    private String name;
    private int configVersion;
    private Integer intVal;
    private String stringVal;

    public CustomField() {
    }

    public CustomField(String name, int configVersion, Integer intVal, String stringVal) {
        this.name = name;
        this.configVersion = configVersion;
        this.intVal = intVal;
        this.stringVal = stringVal;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public Integer getIntVal() {
        return intVal;
    }

    public void setIntVal(Integer intVal) {
        this.intVal = intVal;
    }

    public String getStringVal() {
        return stringVal;
    }

    public void setStringVal(String stringVal) {
        this.stringVal = stringVal;
    }

    /**
     * @return the value as shown to people: the label, or else the number
     */
    public String getHrValue() {
        if (stringVal != null) {
            return stringVal;
        }
        return intVal == null ? null : intVal.toString();
    }

    public String toString() {
        return name + "=" + getHrValue();
    }
}
