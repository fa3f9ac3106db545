package com.evbevex.fisheye.syntax;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a region for a match: over the whole match, or over one of its groups, with properties
 * whose values may refer to the text of groups as ${n} (${0} is the whole match).
 */
public class RegionGenerator
{
    private static final Pattern GROUP_REF = Pattern.compile("\\$\\{(\\d+)\\}");

    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private String matchRef = "0";

    public void setProperty(String name, String value)
    {
        properties.put(name, value);
    }

    /**
     * @param group the number of the group the region spans ("0" for the whole match)
     */
    public void setMatchRef(String group)
    {
        this.matchRef = group;
    }

    /**
     * @param end where a region over the whole match ends (after a context it entered), or -1 for the
     *        end of the match
     * @return the region, or null when its group did not take part in the match
     */
    Region generate(InputState input, Map<String, Region> matchRegions, int end)
    {
        Region span = matchRegions.get(matchRef);
        if (span == null)
        {
            return null;
        }
        if (end >= 0 && "0".equals(matchRef))
        {
            span = new Region(span.getStart(), Math.max(span.getEnd(), end));
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : properties.entrySet())
        {
            values.put(e.getKey(), substitute(e.getValue(), input, matchRegions));
        }
        return new Region(span.getStart(), span.getEnd(), values);
    }

    private static String substitute(String value, InputState input, Map<String, Region> matchRegions)
    {
        Matcher m = GROUP_REF.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            Region group = matchRegions.get(m.group(1));
            String text = group == null ? "" : input.getSubSequence(group).toString();
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return "region ${" + matchRef + "} " + properties;
    }
}
