/*
 * Parses version strings such as "1.2.3" or "2.0-beta" into a list of integers and orders versions
 * element by element. Either constructor fills the list once. toString then builds and caches the
 * dotted form, while compareTo, equals and hashCode all work from the same integer list.
 */
package com.evbevex.fisheye.rep;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version>
{
    private List<Integer> version = new ArrayList<Integer>(5);
    private String versionString = null;
    private static final Pattern STARTS_NUMERICAL_PATTERN = Pattern.compile("^(\\d+).*");

    public Version(Integer... versionElems)
    {
        for (Integer i : versionElems)
            version.add(i);
    }

    /**
     * Splits on dots and dashes and stops at the first piece that is not a plain integer, keeping
     * that piece's leading digits if it has any. For example, "2.0-beta" gives [2, 0], and
     * "1.4rc2.7" gives [1, 4], because "4rc2" yields 4 and the loop ends there.
     */
    public Version(String versionStr)
    {
        String[] components = versionStr.split("[\\.\\-]");
        for (String comp : components)
        {
            try
            {
                version.add(Integer.valueOf(comp));
            }
            catch (NumberFormatException e)
            {
                Matcher matcher = STARTS_NUMERICAL_PATTERN.matcher(comp);
                if (matcher.matches())
                    version.add(Integer.valueOf(matcher.group(1)));
                break;
            }
        }
    }

    @Override
    public String toString()
    {
        // Built on the first call and cached, so later calls return the stored string.
        if (versionString == null)
        {
            StringBuilder versionBuilder = new StringBuilder();
            String sep = "";
            for (Integer i : version)
            {
                versionBuilder.append(sep).append(i);
                sep = ".";
            }
            versionString = versionBuilder.toString();
        }
        return versionString;
    }

    @Override
    public int compareTo(Version o)
    {
        // Missing trailing elements count as zero, so 1.2 and 1.2.0 compare as equal. Elements are
        // compared as numbers, so 1.10 sorts above 1.9.
        int maxIndex = Math.max(o.version.size(), version.size());
        for (int i = 0; i < maxIndex; i++)
        {
            int thisV = i < version.size() ? version.get(i) : 0;
            int otherV = i < o.version.size() ? o.version.get(i) : 0;

            if (thisV < otherV)
                return -1;
            else if (thisV > otherV)
                return 1;
        }
        return 0;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Version other = (Version) obj;
        if (version == null)
        {
            if (other.version != null)
                return false;
        }
        else if (!version.equals(other.version))
            return false;
        return true;
    }
}
