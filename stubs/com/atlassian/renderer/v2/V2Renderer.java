// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.components.RendererComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the text through its components in order.
 */
public class V2Renderer
{
    private List<RendererComponent> components = new ArrayList<RendererComponent>();

    public void setComponents(List<RendererComponent> components)
    {
        this.components = components;
    }

    public String render(String wiki, RenderContext context)
    {
        String result = wiki;
        for (RendererComponent component : components)
        {
            if (component.shouldRender(context.getRenderMode()))
            {
                result = component.render(result, context);
            }
        }
        return result;
    }
}
