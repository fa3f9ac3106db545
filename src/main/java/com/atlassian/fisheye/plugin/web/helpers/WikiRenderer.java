package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.renderer.RenderContext;

/**
 * Renders wiki markup (comments, review descriptions, commit messages) to HTML, or to plain text.
 */
public interface WikiRenderer {
    String render(CharSequence wikiText);

    String render(CharSequence wikiText, RenderContext renderContext);

    String renderPlain(CharSequence wikiText);

    String renderPlain(CharSequence wikiText, RenderContext renderContext);

    /**
     * Sets the properties the renderer needs (base url, images, links) on the given context.
     */
    <T extends RenderContext> T setupRenderContextProperties(T renderContext);
}
