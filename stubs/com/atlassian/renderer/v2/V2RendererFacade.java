// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.embedded.DefaultEmbeddedResourceRenderer;

public class V2RendererFacade
{
    private V2Renderer renderer;

    public void setRendererConfiguration(RendererConfiguration rendererConfiguration)
    {
    }

    public void setRenderer(V2Renderer renderer)
    {
        this.renderer = renderer;
    }

    public void setDefaultEmbeddedRenderer(DefaultEmbeddedResourceRenderer embeddedRenderer)
    {
    }

    public void setDefaultLinkRenderer(V2LinkRenderer linkRenderer)
    {
    }

    public String convertWikiToXHtml(RenderContext context, String wiki)
    {
        return renderer.render(wiki, context);
    }

    /**
     * @return the text as given
     */
    public String convertWikiToText(RenderContext context, String wiki)
    {
        return wiki;
    }
}
