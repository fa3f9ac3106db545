/*
 * Denies a log event when its logger name is one of the configured categories and its NDC starts
 * with the configured prefix, and returns NEUTRAL for every other event. Log4j sets the prefix and
 * the comma-separated categories as properties and then calls activateOptions, which passes the
 * stored values back through the setters. A property that was never set therefore fails their
 * checks when the filter is activated rather than later in decide.
 */
package com.evbevex.fisheye.logging;

import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class CategoryNDCFilter extends Filter
{
    private String ndcPrefix;
    private Set<String> categories;

    public String getNdcPrefix()
    {
        return ndcPrefix;
    }

    public void setNdcPrefix(String ndcPrefix)
    {
        Preconditions.checkArgument(!StringUtil.nullOrEmpty(ndcPrefix), "NDC prefix must be provided");

        this.ndcPrefix = ndcPrefix;
    }

    Set<String> getCategoriesSet()
    {
        return categories;
    }

    void setCategoriesSet(Set<String> categories)
    {
        Preconditions.checkArgument(null != categories && !categories.isEmpty(), "Categories must be provided");

        this.categories = ImmutableSet.copyOf(categories);
    }

    public void setCategories(String commaSeparatedCategories)
    {
        Preconditions.checkArgument(!StringUtil.nullOrEmpty(commaSeparatedCategories), "Categories must be provided");

        // Trims the string and splits on commas with surrounding whitespace, so " a , b " gives a
        // and b, and duplicate names collapse into one set entry.
        this.setCategoriesSet(ImmutableSet.copyOf(commaSeparatedCategories.trim().split("\\s*,\\s*")));
    }

    /**
     * Re-run Options validation whenever Options are activated.  Log4j calls this method after filter properties
     * are loaded.
     */
    @Override
    public void activateOptions()
    {
        super.activateOptions();

        setCategoriesSet(this.getCategoriesSet());
        setNdcPrefix(getNdcPrefix());
    }

    @Override
    public int decide(LoggingEvent event)
    {
        // Matches the exact logger name only, so child loggers of a listed category are not
        // filtered.
        if (getCategoriesSet().contains(event.getLoggerName()))
        {
            String ndc = event.getNDC();
            if (null != ndc && ndc.startsWith(getNdcPrefix()))
            {
                return Filter.DENY;
            }
        }
        return Filter.NEUTRAL;
    }
}
