// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2.components;

public class HtmlEscaper
{
    /**
     * Escapes &amp;, &lt;, &gt;, &quot; and &#39;. With preserveEntities an ampersand that starts
     * an entity ("&amp;amp;", "&amp;#38;") is kept.
     */
    public static String escapeAll(String text, boolean preserveEntities)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    out.append(preserveEntities && startsEntity(text, i) ? "&" : "&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean startsEntity(String text, int ampersand)
    {
        int semicolon = text.indexOf(';', ampersand);
        return semicolon > ampersand + 1 && text.substring(ampersand + 1, semicolon).matches("#?[A-Za-z0-9]+");
    }
}
