// Stand-in for the vendor's log4j extension (org.apache.log4j.xml.SubstitutingDOMConfigurator): a
// DOMConfigurator that replaces ${name} in the configuration's values from the given properties
// (system properties first, as log4j does).
package org.apache.log4j.xml;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;

import java.util.Properties;

public class SubstitutingDOMConfigurator extends DOMConfigurator
{
    private final Properties properties;

    public SubstitutingDOMConfigurator(Properties properties)
    {
        this.properties = properties;
    }

    @Override
    protected String subst(String value)
    {
        try
        {
            return OptionConverter.substVars(value, properties);
        }
        catch (IllegalArgumentException e)
        {
            LogLog.warn("Could not perform variable substitution for \"" + value + "\".", e);
            return value;
        }
    }
}
