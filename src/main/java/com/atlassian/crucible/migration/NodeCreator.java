package com.atlassian.crucible.migration;

import java.math.BigInteger;
import java.util.Date;

/**
 * Writes one node (element) of a backup stream. addNode opens a child and returns it;
 * closeEntity closes this node and returns its parent. A null content is written as a nil node.
 */
public interface NodeCreator {
    NodeCreator addNode(String name) throws ParseException;

    NodeCreator addAttribute(String name, String value) throws ParseException;

    NodeCreator setContentAsString(String value) throws ParseException;

    NodeCreator setContentAsBoolean(Boolean value) throws ParseException;

    NodeCreator setContentAsDate(Date value) throws ParseException;

    NodeCreator setContentAsBigInteger(BigInteger value) throws ParseException;

    NodeCreator closeEntity() throws ParseException;
}
