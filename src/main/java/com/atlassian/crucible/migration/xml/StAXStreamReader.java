/*
 * Adapts a StAX reader to the backup node interface, exposing only element start and end events.
 * Callers move with next, then test isStart and getName. They read a value element's text with one
 * of the typed getters, called while on that element's start; the getter leaves the reader on its
 * end. A nil attribute marks a null value and keeps it apart from empty text.
 */
package com.atlassian.crucible.migration.xml;

import com.atlassian.crucible.migration.NodeStreamReader;
import com.atlassian.crucible.migration.ParseException;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the XML backup stream that {@link StAXStreamWriter} writes.
 */
public class StAXStreamReader implements NodeStreamReader {
    private final Reader in;
    private final XMLStreamReader reader;

    public StAXStreamReader(Reader in) throws ParseException {
        this.in = in;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support is off, so a document type declaration is not processed; coalescing
            // joins adjacent text and CDATA into a single event.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            reader = factory.createXMLStreamReader(in);
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot read backup XML: " + e.getMessage(), e);
        }
    }

    public boolean next() throws ParseException {
        try {
            // Text, comments and other events are skipped; false means the document is exhausted.
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT) {
                    return true;
                }
            }
            return false;
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot read backup XML: " + e.getMessage(), e);
        }
    }

    public boolean isStart() {
        return reader.isStartElement();
    }

    public String getName() {
        return reader.getLocalName();
    }

    public String getAttribute(String name) {
        return reader.getAttributeValue(null, name);
    }

    public String getContentAsString() throws ParseException {
        String text = readContent();
        return text == null ? null : unescape(text);
    }

    public Boolean getContentAsBoolean() throws ParseException {
        String text = readContent();
        return text == null ? null : Boolean.valueOf(text.trim());
    }

    public Date getContentAsDate() throws ParseException {
        String text = readContent();
        try {
            return text == null ? null : StAXStreamWriter.newDateFormat().parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new ParseException("Bad date in backup: " + text, e);
        }
    }

    public BigInteger getContentAsBigInteger() throws ParseException {
        String text = readContent();
        try {
            return text == null ? null : new BigInteger(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Bad number in backup: " + text, e);
        }
    }

    private String readContent() throws ParseException {
        // Read before getElementText, because that call moves the reader off the start element and
        // its attributes.
        boolean nil = "true".equals(getAttribute(StAXStreamWriter.NIL_ATTRIBUTE));
        try {
            String text = reader.getElementText();
            return nil ? null : text;
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot read backup XML: " + e.getMessage(), e);
        }
    }

    static String unescape(String text) {
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * XMLStreamReader.close does not close the underlying source, so the Reader is closed in
     * finally, even when the StAX close fails.
     */
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot close backup XML: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }
}
