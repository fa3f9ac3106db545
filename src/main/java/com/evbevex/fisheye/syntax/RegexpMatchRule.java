/*
 * Tests one compiled pattern exactly at the scan position and, on a match, hands the whole match
 * and each group that took part in it to processMatch as numbered regions.
 */
package com.evbevex.fisheye.syntax;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rule matching a regular expression at the scan position; the text around the position stays
 * visible to look-behind and to "^".
 */
public class RegexpMatchRule extends MatchRule
{
    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException for an invalid expression
     */
    public RegexpMatchRule(String regex)
    {
        // MULTILINE makes ^ and $ match at every line break, not only at the ends of the text.
        this(Pattern.compile(regex, Pattern.MULTILINE));
    }

    public RegexpMatchRule(Pattern pattern)
    {
        this.pattern = pattern;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public boolean process(InputState input, RegionList outputRegions)
    {
        CharSequence chars = input.getFullChars();
        Matcher m = pattern.matcher(chars);
        m.region(input.getOffset(), chars.length());
        // Transparent bounds let look-behind see the text before the offset; without anchoring
        // bounds, ^ matches at the offset only where a line really starts.
        m.useTransparentBounds(true);
        m.useAnchoringBounds(false);
        if (!m.lookingAt())
        {
            return true;
        }
        Map<String, Region> matchRegions = new HashMap<String, Region>();
        for (int g = 0; g <= m.groupCount(); g++)
        {
            // A group outside the match has start -1 and is left out: /(a)|(b)/ on "b" stores only
            // "0" and "2".
            if (m.start(g) >= 0)
            {
                matchRegions.put(String.valueOf(g), new Region(m.start(g), m.end(g)));
            }
        }
        return processMatch(input, matchRegions, outputRegions);
    }

    @Override
    public String toString()
    {
        return "/" + pattern.pattern() + "/";
    }
}
