// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2.components.block;

import com.atlassian.renderer.v2.V2SubRenderer;
import java.util.List;

import com.atlassian.renderer.v2.components.PassThroughRendererComponent;

public class BlockRendererComponent extends PassThroughRendererComponent
{
    public BlockRendererComponent(V2SubRenderer subRenderer, List<BlockRenderer> blockRenderers)
    {
    }
}
