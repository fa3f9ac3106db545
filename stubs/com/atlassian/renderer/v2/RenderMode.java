// Stand-in for the vendor's wiki renderer (com.atlassian.renderer): a plain renderer that gives back
// the text it is given with HTML escaped; the wiki markup itself is not interpreted.
package com.atlassian.renderer.v2;

/**
 * A set of rendering flags.
 */
public class RenderMode
{
    /** Existing HTML entities in the text are kept, not escaped again. */
    public static final long F_PRESERVE_ENTITIES = 1L;
    public static final RenderMode ALL = new RenderMode(-1L);

    private final long flags;

    private RenderMode(long flags)
    {
        this.flags = flags;
    }

    /**
     * @return every flag except the given ones
     */
    public static RenderMode suppress(long flags)
    {
        return new RenderMode(~flags);
    }

    public boolean preserveEntities()
    {
        return (flags & F_PRESERVE_ENTITIES) != 0;
    }
}
