/*
 * Lists the ways a chart's series can be broken down and builds the hover tooltip text for
 * revision-count and line-count charts. Each constant carries a display string that also serves as
 * its lookup key, matched without regard to case through a static map. The tooltip wording depends
 * on the constant, and the series key "Other" is treated as a separate case.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum BreakdownOption
{
    NONE("None"),
    SUBDIR("Subdirectory"),
    AUTHOR("Author"),
    USER("User"),
    EXTN("Extension");

    private final String paramString;
    /**
     * Keys are lower-cased with Locale.US, so lookups do not change with the default locale, where
     * case rules such as the Turkish dotted i differ.
     */
    final static Map<String,BreakdownOption> PARAMS = new HashMap<String,BreakdownOption>();

    static {
        // Enum constants are created before this static block runs, so values() is complete here.
        for (BreakdownOption option : BreakdownOption.values())
        {
            PARAMS.put(option.paramString.toLowerCase(Locale.US), option);
        }
    }

    BreakdownOption(final String paramString)
    {
        this.paramString = paramString;
    }
    
    public String getParamString()
    {
        return paramString;
    }

    public static BreakdownOption getBreakdownOption(String stackType)
    {
        // For example, "SubDirectory" or "subdirectory" returns SUBDIR; an unknown name returns
        // null, and a null argument throws NullPointerException.
        return PARAMS.get(stackType.toLowerCase(Locale.US));
    }

    public String getRevCountToolTip(String key, String valueString, String date, boolean isSingleDay, boolean alwaysAppendSeriesKeyToTooltip)
    {
        // The date text is used as given, so for a range it must already hold both ends. For
        // example, SUBDIR with value "12", key "src" and a single day gives "12 file revisions in
        // src on " followed by the date.
        String dateString = isSingleDay ? "on " + date : "between " + date;
        StringBuilder tooltip = new StringBuilder();
        // The "Other" key takes precedence over the breakdown option.
        if (key.equals("Other"))
        {
            tooltip.append(valueString).append(" revisions to other files ").append(dateString);
        }
        else
        {
            switch (this)
            {
                case NONE:
                    tooltip.append(valueString).append(" file revisions ").append(dateString);
                    if(alwaysAppendSeriesKeyToTooltip){
                        // Only NONE may append the key, because the other options already name it
                        // in the sentence.
                        tooltip.append( " for ").append(key);
                    }
                    break;
                case SUBDIR:
                    tooltip.append(valueString).append(" file revisions in ").append(key).append(" ").append(dateString);
                    break;
                case EXTN:
                    tooltip.append(valueString).append(" revisions to ").append(key).append(" files ").append(dateString);
                    break;
                case AUTHOR:
                case USER:
                    tooltip.append(key).append(" committed ").append(valueString).append(" file revisions ").append(dateString);
                    break;
                default:
                    // All five constants have their own case, so this branch is reached only by a
                    // constant added later.
                    tooltip.append("   ").append(date).append("   ").append(key).append("   ");
                    break;
            }
        }
        return tooltip.toString();
    }

    public String getLineCountTooltip(String valueString, String date, String key, String description, boolean alwaysAppendSeriesKeyToTooltip)
    {
        StringBuilder tooltip = new StringBuilder();
        // Without a description, the sentence starts with the count and date. With one, only a
        // prefix is built and the description is appended directly after it, so valueString and
        // date do not appear.
        if (StringUtil.nullOrEmpty(description))
        {
            tooltip.append(valueString);
            // Here "Other" is checked before the option for every constant; in the description
            // branch, only AUTHOR and USER check it.
            if (key.equals("Other"))
            {
                tooltip.append(" other lines of code as of ").append(date);
                if(alwaysAppendSeriesKeyToTooltip)
                {
                    // The key is always "Other" here, so this appends " for Other".
                    tooltip.append(" for ").append(key);
                }
            }
            else
            {
                switch (this)
                {
                    case NONE:
                        tooltip.append(" lines of code as of ").append(date);
                        if(alwaysAppendSeriesKeyToTooltip)
                        {
                            tooltip.append(" for ").append(key);
                        }
                        break;
                    case SUBDIR:
                        tooltip.append(" lines of code in ").append(key).append(" as of ").append(date);
                        break;
                    case EXTN:
                        tooltip.append(" lines of code in ").append(key).append(" files as of ").append(date);
                        break;
                    case AUTHOR:
                    case USER:
                        tooltip.append(" lines of code contributed by ").append(key).append(" as of ").append(date);
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            // This switch has no default, so a constant not listed gets no prefix before the
            // description.
            switch (this)
            {
                case NONE:
                    tooltip.append("lines of code ");
                    if(alwaysAppendSeriesKeyToTooltip)
                    {
                        tooltip.append(" for ").append(key);
                    }                    
                    break;
                case SUBDIR:
                    tooltip.append("lines of code in ").append(key);
                    break;
                case EXTN:
                    tooltip.append("lines of code in ").append(key).append(" files");
                    break;
                case AUTHOR:
                case USER:
                    if (key.equals("Other"))
                    {
                        tooltip.append("Other lines of code ");
                        if(alwaysAppendSeriesKeyToTooltip)
                        {
                            tooltip.append(" for ").append(key);
                        }                        
                    }
                    else
                    {
                        tooltip.append("Total lines of code by ").append(key).append(" ");
                    }
                    break;
            }
            // The prefixes for NONE, AUTHOR and USER end with a space, while SUBDIR and EXTN end
            // directly on a word, so the description must supply its own separator there.
            tooltip.append(description);
        }
        return tooltip.toString();
    }
}
