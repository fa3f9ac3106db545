package com.evbevex.fisheye.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

/**
 * Writes comma-separated values: a header row, then rows of fields. Fields with commas, quotes or
 * line breaks are quoted (quotes doubled); rows end with CRLF; dates are written in ISO 8601.
 */
public class CsvWriter
{
    private final Writer out;
    private boolean rowStarted;

    public CsvWriter(Writer out)
    {
        this.out = out;
    }

    public void writeHeaderColumn(String name) throws IOException
    {
        writeString(name);
    }

    public void endHeader() throws IOException
    {
        endRow();
    }

    public void writeString(String value) throws IOException
    {
        if (rowStarted)
        {
            out.write(',');
        }
        rowStarted = true;
        if (value == null)
        {
            return;
        }
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
        {
            out.write('"');
            out.write(value.replace("\"", "\"\""));
            out.write('"');
        }
        else
        {
            out.write(value);
        }
    }

    /**
     * Writes the number; null (e.g. a history entry about no particular entity) leaves the field empty.
     */
    public void writeInt(Integer value) throws IOException
    {
        writeString(value == null ? null : value.toString());
    }

    public void writeDate(Date date) throws IOException
    {
        writeString(ISO8601DateHelper.toIsoDate(date));
    }

    public void writeDate(long millis) throws IOException
    {
        writeDate(new Date(millis));
    }

    /**
     * Writes the values as one field, separated by spaces.
     */
    public void writeStringArray(String[] values) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        if (values != null)
        {
            for (String v : values)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(v);
            }
        }
        writeString(sb.toString());
    }

    public void endRow() throws IOException
    {
        out.write("\r\n");
        rowStarted = false;
    }
}
