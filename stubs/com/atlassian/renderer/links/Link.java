// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.links;

public abstract class Link
{
    protected String linkBody;
    protected String url;

    public String getLinkBody()
    {
        return linkBody;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * @return the extra attributes of the anchor, each preceded by a space
     */
    public String getLinkAttributes()
    {
        return "";
    }
}
