/*
 * Writes backup nodes as XML through a StAX writer, with one Node object per open element.
 * addRootNode opens the root and declares the namespace as the default, so unprefixed children
 * share it. Each addNode opens a child, and closeEntity closes the element and returns its parent,
 * which is null for the root. The typed setters turn values into text that the reader's getters
 * parse back, using the same nil attribute, date format and escape rules as StAXStreamReader.
 * close ends the document and closes the Writer.
 */
package com.atlassian.crucible.migration.xml;

import com.atlassian.crucible.migration.NodeCreator;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ParseException;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a backup stream as XML in the given namespace. Text that XML cannot carry unchanged
 * (control characters, carriage returns) is escaped as backslash sequences; see {@link #escape}.
 */
public class StAXStreamWriter implements NodeStreamWriter {
    static final String NIL_ATTRIBUTE = "nil";
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final Writer out;
    private final XMLStreamWriter writer;
    private final String namespace;

    public StAXStreamWriter(Writer out, String namespace) throws ParseException {
        this.out = out;
        this.namespace = namespace;
        try {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            // The XML declaration is written as soon as the writer is made, before any root node.
            writer.writeStartDocument("UTF-8", "1.0");
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
        }
    }

    public NodeCreator addRootNode(String name) throws ParseException {
        try {
            writer.writeStartElement(name);
            writer.writeDefaultNamespace(namespace);
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
        }
        return new Node(null);
    }

    public void flush() throws IOException {
        try {
            writer.flush();
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
        }
        // The StAX flush pushes buffered output into the Writer, which is then flushed on its own.
        out.flush();
    }

    public void close() throws IOException {
        try {
            // writeEndDocument closes any elements still open. The Writer is closed in finally
            // because closing the StAX writer does not close it.
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
        } finally {
            out.close();
        }
    }

    /**
     * Backslash, carriage return and the control characters other than tab and newline become
     * "\\uXXXX" sequences.
     */
    static String escape(String value) {
        StringBuilder sb = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Besides the backslash, carriage return and other control characters, the
            // noncharacters U+FFFE and U+FFFF are escaped, since XML cannot carry them.
            boolean escape = c == '\\' || (c < 0x20 && c != '\t' && c != '\n') || c == 0xFFFE || c == 0xFFFF;
            if (escape && sb == null) {
                // The builder is made only at the first char that needs escaping and starts with
                // the text before it, so a string that needs none is returned as the same object.
                sb = new StringBuilder(value.length() + 16).append(value, 0, i);
            }
            if (escape) {
                sb.append(String.format("\\u%04x", (int) c));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? value : sb.toString();
    }

    static SimpleDateFormat newDateFormat() {
        // A new format for each call, since SimpleDateFormat is not safe to share between threads;
        // the Z in the pattern is a literal, and the zone is set to UTC to match it.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private class Node implements NodeCreator {
        /**
         * The enclosing node, which closeEntity returns so that calls can be chained back up the
         * tree.
         */
        private final Node parent;

        Node(Node parent) {
            this.parent = parent;
        }

        public NodeCreator addNode(String name) throws ParseException {
            try {
                writer.writeStartElement(name);
            } catch (XMLStreamException e) {
                throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
            }
            return new Node(this);
        }

        public NodeCreator addAttribute(String name, String value) throws ParseException {
            try {
                writer.writeAttribute(name, value);
            } catch (XMLStreamException e) {
                throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
            }
            return this;
        }

        /**
         * A null value becomes nil="true". StAX allows attributes only straight after a start tag,
         * so a setter must be called before any child or text of the element.
         */
        private NodeCreator setContent(String text) throws ParseException {
            try {
                if (text == null) {
                    writer.writeAttribute(NIL_ATTRIBUTE, "true");
                } else {
                    writer.writeCharacters(text);
                }
            } catch (XMLStreamException e) {
                throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
            }
            return this;
        }

        public NodeCreator setContentAsString(String value) throws ParseException {
            return setContent(value == null ? null : escape(value));
        }

        public NodeCreator setContentAsBoolean(Boolean value) throws ParseException {
            return setContent(value == null ? null : value.toString());
        }

        public NodeCreator setContentAsDate(Date value) throws ParseException {
            return setContent(value == null ? null : newDateFormat().format(value));
        }

        public NodeCreator setContentAsBigInteger(BigInteger value) throws ParseException {
            return setContent(value == null ? null : value.toString());
        }

        public NodeCreator closeEntity() throws ParseException {
            try {
                writer.writeEndElement();
            } catch (XMLStreamException e) {
                throw new ParseException("Cannot write backup XML: " + e.getMessage(), e);
            }
            return parent;
        }
    }
}
