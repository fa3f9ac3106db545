package com.evbevex.fisheye.perforce.client;

/**
 * Takes the fields of a p4 spec form ("Name:" followed by the value, on the same line or on
 * indented lines below), as "job -o" or "branch -o" print it.
 */
public abstract class P4FieldProcessor implements P4Processor {

    public String getFormatOption() {
        return null;
    }

    /**
     * A multi-line value has its lines joined with newlines.
     */
    public abstract void processField(String fieldName, String fieldValue);
}
