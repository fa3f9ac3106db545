package com.evbevex.fisheye.util;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Helpers for XMLBeans documents (the configuration file).
 */
public final class XmlbeansUtil
{
    private static final String INDENT = "  ";

    private XmlbeansUtil()
    {
    }

    /**
     * Puts a newly added element on a line of its own, indented by the given number of levels, so
     * the saved document stays readable.
     */
    public static void placeOnNewLine(XmlObject element, int indentLevel)
    {
        StringBuilder indent = new StringBuilder("\n");
        for (int i = 0; i < indentLevel; i++)
        {
            indent.append(INDENT);
        }
        XmlCursor cursor = element.newCursor();
        try
        {
            cursor.insertChars(indent.toString());
        }
        finally
        {
            cursor.dispose();
        }
    }
}
