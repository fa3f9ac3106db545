// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer;

import com.atlassian.renderer.v2.RenderMode;

import java.util.LinkedList;

public class RenderContext
{
    private final LinkedList<RenderMode> renderModes = new LinkedList<RenderMode>();
    private String baseUrl;
    private String siteRoot;
    private String imagePath;

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getSiteRoot()
    {
        return siteRoot;
    }

    public void setSiteRoot(String siteRoot)
    {
        this.siteRoot = siteRoot;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void pushRenderMode(RenderMode renderMode)
    {
        renderModes.addFirst(renderMode);
    }

    /**
     * @return the mode last pushed, or {@link RenderMode#ALL} when none was
     */
    public RenderMode getRenderMode()
    {
        return renderModes.isEmpty() ? RenderMode.ALL : renderModes.getFirst();
    }
}
