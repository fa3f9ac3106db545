package com.evbevex.fisheye.perforce.client;

/**
 * Turns the lines of a p4 spec form into fields for a P4FieldProcessor. "Name:\tvalue" is a
 * one-line field; "Name:" alone starts a field whose value is on the tab-indented lines below.
 * Comment lines ("#") are skipped. With streamFieldLines, each value line of a multi-line field is
 * passed on at once, as a field of its own; otherwise the lines are joined.
 */
class P4LineToFieldProcessor extends P4OutputLineProcessor {

    private final boolean streamFieldLines;
    private final P4FieldProcessor fieldProcessor;
    private String fieldName;
    private StringBuilder value;

    P4LineToFieldProcessor(boolean streamFieldLines, P4FieldProcessor fieldProcessor) {
        this.streamFieldLines = streamFieldLines;
        this.fieldProcessor = fieldProcessor;
    }

    @Override
    public String getFormatOption() {
        return fieldProcessor.getFormatOption();
    }

    @Override
    public void processLine(String line, int count) {
        if (line.startsWith("#")) {
            return;
        }
        if (line.length() > 0 && !Character.isWhitespace(line.charAt(0))) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                endField();
                fieldName = line.substring(0, colon);
                String rest = line.substring(colon + 1).trim();
                if (rest.length() > 0) {
                    fieldProcessor.processField(fieldName, rest);
                    fieldName = null;
                } else {
                    value = new StringBuilder();
                }
                return;
            }
        }
        if (fieldName != null) {
            String text = line.trim();
            if (streamFieldLines) {
                if (text.length() > 0) {
                    fieldProcessor.processField(fieldName, text);
                }
            } else if (line.length() > 0 || value.length() > 0) {
                if (value.length() > 0) {
                    value.append('\n');
                }
                value.append(line.startsWith("\t") ? line.substring(1) : text);
            }
        }
    }

    @Override
    public void complete() throws P4ClientException {
        endField();
    }

    private void endField() {
        if (fieldName != null && !streamFieldLines) {
            fieldProcessor.processField(fieldName, value.toString().trim());
        }
        fieldName = null;
        value = null;
    }
}
