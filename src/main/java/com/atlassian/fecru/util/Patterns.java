package com.atlassian.fecru.util;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class Patterns
{
    private Patterns()
    {
    }

    /**
     * @return a pattern matching wherever any of the patterns matches: each becomes an alternative in
     *         a group of its own, so inline flags such as (?i) stay with their pattern
     */
    public static Pattern combine(Iterable<Pattern> patterns)
    {
        StringBuilder sb = new StringBuilder();
        for (Pattern p : patterns)
        {
            if (sb.length() > 0)
            {
                sb.append('|');
            }
            sb.append("(?:").append(p.pattern()).append(')');
        }
        return Pattern.compile(sb.toString());
    }
}
