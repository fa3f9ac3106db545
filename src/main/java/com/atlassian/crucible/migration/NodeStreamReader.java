package com.atlassian.crucible.migration;

import java.io.Closeable;
import java.math.BigInteger;
import java.util.Date;

/**
 * Reads a backup stream written by a {@link NodeStreamWriter}, one node boundary at a time.
 */
public interface NodeStreamReader extends Closeable {
    /**
     * Moves to the next start or end of a node.
     *
     * @return false at the end of the stream
     */
    boolean next() throws ParseException;

    /**
     * @return true at the start of a node, false at its end
     */
    boolean isStart();

    String getName();

    /**
     * @return the attribute of the node just started, or null
     */
    String getAttribute(String name);

    /**
     * Reads the content of the node just started and moves to its end.
     */
    String getContentAsString() throws ParseException;

    Boolean getContentAsBoolean() throws ParseException;

    Date getContentAsDate() throws ParseException;

    BigInteger getContentAsBigInteger() throws ParseException;
}
