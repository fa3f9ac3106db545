// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.links;

/**
 * Splits the text of a link ("alias|url") into its alias (link body) and the rest.
 */
public class GenericLinkParser
{
    private final String originalLinkText;
    private final String linkBody;
    private final String notLinkBody;

    public GenericLinkParser(String linkText)
    {
        this.originalLinkText = linkText;
        int bar = linkText.indexOf('|');
        this.linkBody = bar >= 0 ? linkText.substring(0, bar).trim() : null;
        this.notLinkBody = bar >= 0 ? linkText.substring(bar + 1).trim() : linkText.trim();
    }

    public String getOriginalLinkText()
    {
        return originalLinkText;
    }

    public String getLinkBody()
    {
        return linkBody;
    }

    public String getNotLinkBody()
    {
        return notLinkBody;
    }
}
