package com.evbevex.fisheye.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces references of the form ${NAME} in a text by values.
 */
public final class VariableSubstituter
{
    private static final Pattern REF = Pattern.compile("\\$\\{([^}]*)\\}");

    private VariableSubstituter()
    {
    }

    /**
     * @return the text with each ${NAME} whose NAME has a value replaced by it; other references stay
     *         as they are
     */
    public static String substituteRefs(String text, Map<String, String> values)
    {
        Matcher m = REF.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
