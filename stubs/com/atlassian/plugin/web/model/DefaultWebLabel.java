// Stand-in for the vendor's plugin framework (com.atlassian.plugin.web.model):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.WebFragmentHelper;
import org.dom4j.Element;

import javax.servlet.http.HttpServletRequest;
import java.util.Map;

/**
 * A label given by the text of an element, rendered as a Velocity fragment.
 */
public class DefaultWebLabel implements WebLabel
{
    private final String text;
    private final WebFragmentHelper webFragmentHelper;

    public DefaultWebLabel(Element element, WebFragmentHelper webFragmentHelper, ContextProvider contextProvider,
                           ModuleDescriptor<?> descriptor)
    {
        this.text = element.getText();
        this.webFragmentHelper = webFragmentHelper;
    }

    public String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context)
    {
        return webFragmentHelper.renderVelocityFragment(text, context);
    }
}
