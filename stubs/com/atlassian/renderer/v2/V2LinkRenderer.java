// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.DefaultIconManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.v2.components.HtmlEscaper;

/**
 * Renders a link as an anchor.
 */
public class V2LinkRenderer
{
    public V2LinkRenderer(V2SubRenderer subRenderer, DefaultIconManager iconManager, RendererConfiguration configuration)
    {
    }

    public String renderLink(Link link, RenderContext renderContext)
    {
        return "<a href=\"" + HtmlEscaper.escapeAll(link.getUrl(), false) + "\"" + link.getLinkAttributes() + ">"
                + HtmlEscaper.escapeAll(link.getLinkBody(), false) + "</a>";
    }
}
