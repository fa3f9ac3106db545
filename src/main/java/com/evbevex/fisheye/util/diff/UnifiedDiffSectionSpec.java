package com.evbevex.fisheye.util.diff;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The header of a unified diff hunk, "@@ -FROM[,COUNT] +TO[,COUNT] @@" (a count left out is 1);
 * another delimiter than "@@" may be given (Subversion marks property hunks with "##").
 */
public class UnifiedDiffSectionSpec implements SectionSpec
{
    public static final String DEFAULT_DELIMITER = "@@";

    private final int from;
    private final int fromCount;
    private final int to;
    private final int toCount;

    /**
     * @throws IllegalArgumentException when the line is not a hunk header
     */
    public UnifiedDiffSectionSpec(String line)
    {
        this(DEFAULT_DELIMITER, line);
    }

    /**
     * @throws IllegalArgumentException when the line is not a hunk header
     */
    public UnifiedDiffSectionSpec(String delimiter, String line)
    {
        Matcher m = pattern(delimiter).matcher(line);
        if (!m.lookingAt())
        {
            throw new IllegalArgumentException("Not a diff section header: " + line);
        }
        from = Integer.parseInt(m.group(1));
        fromCount = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        to = Integer.parseInt(m.group(3));
        toCount = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
    }

    private static Pattern pattern(String delimiter)
    {
        String d = Pattern.quote(delimiter);
        return Pattern.compile(d + " -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? " + d);
    }

    public static boolean isValidSection(String line)
    {
        return isValidSection(DEFAULT_DELIMITER, line);
    }

    public static boolean isValidSection(String delimiter, String line)
    {
        return line != null && pattern(delimiter).matcher(line).lookingAt();
    }

    public int getFrom()
    {
        return from;
    }

    public int getFromCount()
    {
        return fromCount;
    }

    public int getTo()
    {
        return to;
    }

    public int getToCount()
    {
        return toCount;
    }

    @Override
    public String toString()
    {
        return "-" + from + "," + fromCount + " +" + to + "," + toCount;
    }
}
