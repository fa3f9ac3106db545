// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;

public class HtmlEscapeRendererComponent extends PassThroughRendererComponent
{
    public String render(String wiki, RenderContext context)
    {
        return HtmlEscaper.escapeAll(wiki, context.getRenderMode().preserveEntities());
    }
}
