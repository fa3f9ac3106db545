package com.evbevex.fisheye.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings, optionally ignoring case (then strings differing only in case are ordered by
 * case, so the order stays total); null sorts first.
 */
public class StringComparator implements Comparator<String>, Serializable
{
    public static final StringComparator IGNORE_CASE_INSTANCE = new StringComparator(true);

    private final boolean ignoreCase;

    public StringComparator(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    public int compare(String a, String b)
    {
        if (a == null || b == null)
        {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (ignoreCase)
        {
            int c = a.compareToIgnoreCase(b);
            if (c != 0)
            {
                return c;
            }
        }
        return a.compareTo(b);
    }
}
