package com.evbevex.fisheye.util;

import java.util.regex.Pattern;

/**
 * An Ant-style path pattern: "*" matches any characters within one path segment, "?" one character
 * within a segment, and "**" any number of whole segments; a pattern ending in "/" matches
 * everything below that directory. Leading slashes of pattern and path are ignored. For example
 * "**&#47;*.java" matches "Foo.java" and "src/a/Foo.java", and "src/**" matches "src" and everything
 * below it. Unless said otherwise, matching ignores case.
 */
public class AntGlob
{
    private final String glob;
    private final boolean caseSensitive;
    private final Pattern pattern;

    public AntGlob(String glob)
    {
        this(glob, false);
    }

    public AntGlob(String glob, boolean caseSensitive)
    {
        this.glob = glob;
        this.caseSensitive = caseSensitive;
        this.pattern = Pattern.compile(toRegex(glob), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static String toRegex(String glob)
    {
        String g = stripLeadingSlashes(glob);
        if (g.endsWith("/"))
        {
            g = g + "**";
        }
        StringBuilder re = new StringBuilder();
        int i = 0;
        while (i < g.length())
        {
            char c = g.charAt(i);
            if (g.startsWith("**", i))
            {
                boolean segmentStart = i == 0 || g.charAt(i - 1) == '/';
                boolean slashAfter = i + 2 < g.length() && g.charAt(i + 2) == '/';
                if (segmentStart && slashAfter)
                {
                    // "**/" : any number of leading directories, including none
                    re.append("(?:.*/)?");
                    i += 3;
                    continue;
                }
                re.append(".*");
                i += 2;
                continue;
            }
            if (c == '/' && i + 3 == g.length() && g.endsWith("/**"))
            {
                // trailing "/**" : the directory itself or anything below it
                re.append("(?:/.*)?");
                break;
            }
            if (c == '*')
            {
                re.append("[^/]*");
            }
            else if (c == '?')
            {
                re.append("[^/]");
            }
            else
            {
                re.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        return re.toString();
    }

    private static String stripLeadingSlashes(String s)
    {
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/')
        {
            i++;
        }
        return s.substring(i);
    }

    /**
     * @return whether the whole path matches
     */
    public boolean matches(CharSequence path)
    {
        return pattern.matcher(stripLeadingSlashes(path.toString())).matches();
    }

    public static boolean containsPathSeperator(String glob)
    {
        return glob.indexOf('/') >= 0;
    }

    public static boolean containsExplicitWildcards(String glob)
    {
        return glob.indexOf('*') >= 0 || glob.indexOf('?') >= 0;
    }

    /**
     * @return whether the pattern only selects a directory and what is below it, i.e. a path without
     *         wildcards followed by "/" and asterisks, e.g. "src/main/**"
     */
    public static boolean isExactPrefixMatcher(String glob)
    {
        String prefix = trimTrailingAsterisks(glob);
        return prefix.length() < glob.length() && prefix.endsWith("/") && !containsExplicitWildcards(prefix);
    }

    /**
     * @return the pattern without its trailing asterisks, e.g. "src/main/" for "src/main/**"
     */
    public static String trimTrailingAsterisks(String glob)
    {
        int end = glob.length();
        while (end > 0 && glob.charAt(end - 1) == '*')
        {
            end--;
        }
        return glob.substring(0, end);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AntGlob))
        {
            return false;
        }
        AntGlob other = (AntGlob) o;
        return glob.equals(other.glob) && caseSensitive == other.caseSensitive;
    }

    @Override
    public int hashCode()
    {
        return glob.hashCode() * 2 + (caseSensitive ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return glob;
    }
}
