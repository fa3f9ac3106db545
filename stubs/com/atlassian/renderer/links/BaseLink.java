// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.links;

public class BaseLink extends Link
{
    public BaseLink(GenericLinkParser parser)
    {
        this.linkBody = parser.getLinkBody() != null ? parser.getLinkBody() : parser.getNotLinkBody();
        this.url = parser.getNotLinkBody();
    }
}
