/*
 * Compares a fixed string, case for case, with the text at the scan position and passes a match on
 * as the single region "0".
 */
package com.evbevex.fisheye.syntax;

import java.util.Collections;

/**
 * A rule matching a fixed string at the scan position.
 */
public class StringMatchRule extends MatchRule
{
    private final String string;

    public StringMatchRule(String string)
    {
        this.string = string;
    }

    public String getString()
    {
        return string;
    }

    public boolean process(InputState input, RegionList outputRegions)
    {
        CharSequence chars = input.getFullChars();
        int offset = input.getOffset();
        // An empty string never matches, and a string that would reach past the end of the text
        // cannot match.
        if (string.length() == 0 || offset + string.length() > chars.length())
        {
            return true;
        }
        for (int i = 0; i < string.length(); i++)
        {
            if (chars.charAt(offset + i) != string.charAt(i))
            {
                return true;
            }
        }
        // There are no groups, so in region properties only ${0} gets text and any other ${N}
        // becomes empty.
        return processMatch(input, Collections.singletonMap("0", new Region(offset, offset + string.length())), outputRegions);
    }

    @Override
    public String toString()
    {
        return "\"" + string + "\"";
    }
}
