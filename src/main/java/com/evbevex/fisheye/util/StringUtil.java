package com.evbevex.fisheye.util;

import com.evbevex.fisheye.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * String helpers used throughout the program.
 */
public final class StringUtil
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final String ELLIPSIS = "...";
    /** How many leading bytes of a file isText looks at. */
    private static final int TEXT_SNIFF_BYTES = 8192;

    private StringUtil()
    {
    }

    public static boolean nullOrEmpty(CharSequence s)
    {
        return s == null || s.length() == 0;
    }

    public static String emptyIfNull(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Equality where null and "" count as the same value.
     */
    public static boolean equalsWithNullsAsEmpty(String a, String b)
    {
        return emptyIfNull(a).equals(emptyIfNull(b));
    }

    /**
     * @return the non-null arguments, in order
     */
    public static String[] asArrayRemovingNulls(String... strings)
    {
        List<String> result = new ArrayList<String>(strings.length);
        for (String s : strings)
        {
            if (s != null)
            {
                result.add(s);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * @throws IllegalArgumentException if any argument is null or empty
     */
    public static void assertStringsNotNullOrEmpty(String... strings)
    {
        for (String s : strings)
        {
            if (nullOrEmpty(s))
            {
                throw new IllegalArgumentException("A required value is null or empty");
            }
        }
    }

    /**
     * Joins the string values of the items with the separator, e.g. [a, b] with ", " gives "a, b".
     */
    public static String join(Iterable<?> items, String separator)
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();)
        {
            sb.append(it.next());
            if (it.hasNext())
            {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Joins for reading: "a", "a and b", "a, b and c".
     */
    public static String formatList(List<String> items)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++)
        {
            if (i > 0)
            {
                sb.append(i == items.size() - 1 ? " and " : ", ");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Lower case independent of the default locale; null stays null.
     */
    public static String toLower(String s)
    {
        return s == null ? null : s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Null-safe trim.
     */
    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    /**
     * Replaces every occurrence of a literal string (no regular expressions).
     */
    public static String replace(String s, String target, String replacement)
    {
        return s == null ? null : s.replace(target, replacement);
    }

    /**
     * Cuts a string to at most maxLength characters; with ellipsis the cut string ends in "...".
     * Null stays null.
     */
    public static String truncate(String s, int maxLength, boolean ellipsis)
    {
        if (s == null || s.length() <= maxLength)
        {
            return s;
        }
        if (ellipsis && maxLength > ELLIPSIS.length())
        {
            return s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
        }
        return s.substring(0, maxLength);
    }

    /**
     * The first line of a text, for titles.
     *
     * @param maxLength the line is cut to this length
     * @param ellipsis whether a line that is cut, or followed by more lines, ends in "..."
     * @param trim whether surrounding white space is removed
     * @param skipBlankLines whether leading blank lines are passed over
     */
    public static String firstLineOf(String text, int maxLength, boolean ellipsis, boolean trim, boolean skipBlankLines)
    {
        if (text == null)
        {
            return null;
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        int i = 0;
        if (skipBlankLines)
        {
            while (i < lines.length - 1 && lines[i].trim().length() == 0)
            {
                i++;
            }
        }
        String line = trim ? lines[i].trim() : lines[i];
        boolean more = false;
        for (int j = i + 1; j < lines.length && !more; j++)
        {
            more = lines[j].trim().length() > 0;
        }
        if (ellipsis && more && line.length() + ELLIPSIS.length() <= maxLength)
        {
            return line + ELLIPSIS;
        }
        return truncate(line, maxLength, ellipsis);
    }

    /**
     * Appends a number with leading zeros to the given width, e.g. 42 in width 6 gives "000042".
     */
    public static void pad(StringBuffer b, int value, int width)
    {
        String digits = Integer.toString(value);
        for (int i = digits.length(); i < width; i++)
        {
            b.append('0');
        }
        b.append(digits);
    }

    /**
     * Lower-case hexadecimal, two digits a byte.
     */
    public static String hexEncode(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Parses a date given as milliseconds since the epoch in decimal.
     *
     * @return null for null or a value that is not a number
     */
    public static Date strToDate(String millis)
    {
        if (millis == null)
        {
            return null;
        }
        try
        {
            return new Date(Long.parseLong(millis.trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Doubles single quotes, so the value can stand inside a quoted SQL string literal.
     */
    public static String escapeSQL(String s)
    {
        return s == null ? null : s.replace("'", "''");
    }

    public static String escapeSQL(Path path)
    {
        return escapeSQL(path.getPath());
    }

    /**
     * Whether content is text: a text/* content type is; otherwise the file's first bytes decide
     * (text has no NUL bytes).
     */
    public static boolean isText(String contentType, File file) throws IOException
    {
        if (contentType != null && contentType.startsWith("text/"))
        {
            return true;
        }
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[TEXT_SNIFF_BYTES];
            int n = in.read(buffer);
            for (int i = 0; i < n; i++)
            {
                if (buffer[i] == 0)
                {
                    return false;
                }
            }
            return true;
        }
        finally
        {
            in.close();
        }
    }
}
