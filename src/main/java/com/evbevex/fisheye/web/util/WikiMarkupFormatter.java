package com.evbevex.fisheye.web.util;

import com.atlassian.crucible.wikirenderer.CrucibleRenderContext;
import com.atlassian.crucible.wikirenderer.CrucibleWikiRenderer;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.config.SpringContext;

/**
 * Renders comment text written in wiki markup to HTML, with links resolved for the review or
 * repository the comment belongs to.
 */
public class WikiMarkupFormatter {
    private CrucibleWikiRenderer renderer;

    /**
     * A comment of a review.
     */
    public String formatText(String text, Review review) {
        return render(text, new CrucibleRenderContext(review, null, null, null));
    }

    /**
     * A comment of a changeset in the named repository.
     */
    public String formatText(String text, String repository) {
        return render(text, new CrucibleRenderContext(null, null, null, repository));
    }

    private String render(String text, CrucibleRenderContext context) {
        if (text == null) {
            return "";
        }
        if (renderer == null) {
            renderer = SpringContext.getComponentByClass(CrucibleWikiRenderer.class);
        }
        return renderer.render(text, context);
    }
}
