/*
 * Wraps another node writer so that only string content is scrambled on its way through. Each node
 * made through it is wrapped as well, and closing a node returns the wrapped parent, so a chain of
 * addNode and closeEntity calls never escapes the wrapping. Node names, attribute values and
 * boolean, date and number content reach the delegate unchanged.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.NodeCreator;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ParseException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Writes a backup whose text values are scrambled: each letter and digit is replaced by one
 * derived from the whole value, so lengths and equal values stay equal while the content is gone.
 * Table and column names, numbers, flags and dates are kept.
 */
public class AnonymisingStreamWriter implements NodeStreamWriter {
    private final NodeStreamWriter delegate;

    public AnonymisingStreamWriter(NodeStreamWriter delegate) {
        this.delegate = delegate;
    }

    public NodeCreator addRootNode(String name) throws ParseException {
        return new AnonymisingNode(delegate.addRootNode(name), null);
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    public void close() throws IOException {
        delegate.close();
    }

    /**
     * Deterministic: the same value always gives the same result, and null stays null. The running
     * hash starts from the value's hashCode and is updated per position; each digit, upper-case or
     * other letter becomes one of the same class, and every other character is kept, so "ab-12"
     * becomes two lower-case letters, a hyphen and two digits.
     */
    static String anonymise(String value) {
        if (value == null) {
            return null;
        }
        int hash = value.hashCode();
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Int overflow wraps here, which is harmless since only bits of the result are used.
            hash = hash * 31 + i + 7;
            // The unsigned shift and the mask keep pick non-negative even when hash is negative,
            // so each modulo lands inside its range.
            int pick = (hash >>> 8) & 0xFFFF;
            // Character.isDigit also accepts non-ASCII digits; they are replaced by ASCII ones.
            if (Character.isDigit(c)) {
                sb.append((char) ('0' + pick % 10));
            } else if (Character.isUpperCase(c)) {
                sb.append((char) ('A' + pick % 26));
            } else if (Character.isLetter(c)) {
                sb.append((char) ('a' + pick % 26));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static class AnonymisingNode implements NodeCreator {
        private final NodeCreator node;
        /**
         * Null for the root node.
         */
        private final AnonymisingNode parent;

        AnonymisingNode(NodeCreator node, AnonymisingNode parent) {
            this.node = node;
            this.parent = parent;
        }

        public NodeCreator addNode(String name) throws ParseException {
            return new AnonymisingNode(node.addNode(name), this);
        }

        public NodeCreator addAttribute(String name, String value) throws ParseException {
            // Attribute values are passed on as they are, without scrambling.
            node.addAttribute(name, value);
            return this;
        }

        public NodeCreator setContentAsString(String value) throws ParseException {
            node.setContentAsString(anonymise(value));
            return this;
        }

        public NodeCreator setContentAsBoolean(Boolean value) throws ParseException {
            node.setContentAsBoolean(value);
            return this;
        }

        public NodeCreator setContentAsDate(Date value) throws ParseException {
            node.setContentAsDate(value);
            return this;
        }

        public NodeCreator setContentAsBigInteger(BigInteger value) throws ParseException {
            node.setContentAsBigInteger(value);
            return this;
        }

        public NodeCreator closeEntity() throws ParseException {
            node.closeEntity();
            // Returns the wrapper of the parent rather than the delegate's result, so later calls
            // are still scrambled; the root returns null.
            return parent;
        }
    }
}
