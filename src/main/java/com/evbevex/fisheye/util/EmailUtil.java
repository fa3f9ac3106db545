package com.evbevex.fisheye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Email addresses in author names of the form "Name &lt;address&gt;".
 */
public final class EmailUtil
{
    private static final Pattern WRAPPED = Pattern.compile("<([^<>\\s]+@[^<>\\s]+)>");
    private static final Pattern BARE = Pattern.compile("[^<>\\s@]+@[^<>\\s@]+");

    private EmailUtil()
    {
    }

    /**
     * @return "&lt;address&gt;"
     */
    public static String wrapEmail(String email)
    {
        return "<" + email + ">";
    }

    /**
     * @return the address in angle brackets in the text, else an address that is the whole text,
     *         else null
     */
    public static String extractEmail(String text)
    {
        if (text == null)
        {
            return null;
        }
        Matcher m = WRAPPED.matcher(text);
        if (m.find())
        {
            return m.group(1);
        }
        String trimmed = text.trim();
        return BARE.matcher(trimmed).matches() ? trimmed : null;
    }
}
