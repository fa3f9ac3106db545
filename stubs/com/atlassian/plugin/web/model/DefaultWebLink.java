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
 * A link given by the text of an element, rendered as a Velocity fragment; a link starting with
 * "/" is made relative to the web application's context path.
 */
public class DefaultWebLink implements WebLink
{
    private final String url;
    private final WebFragmentHelper webFragmentHelper;

    public DefaultWebLink(Element element, WebFragmentHelper webFragmentHelper, ContextProvider contextProvider,
                          ModuleDescriptor<?> descriptor)
    {
        this.url = element.getTextTrim();
        this.webFragmentHelper = webFragmentHelper;
    }

    public String getDisplayableUrl(HttpServletRequest request, Map<String, Object> context)
    {
        String rendered = webFragmentHelper.renderVelocityFragment(url, context);
        return rendered.startsWith("/") ? request.getContextPath() + rendered : rendered;
    }
}
