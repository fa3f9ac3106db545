package com.atlassian.crucible.wikirenderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.components.RendererComponent;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;

import java.util.Collections;

/**
 * Turns what the linkers recognise in plain text (issue keys, changeset ids, review ids, ...) into
 * HTML links. In a review's render context the review's project and repository are used.
 */
public class CrucibleRendererComponent implements RendererComponent {
    private final LinkerService linkerService;

    public CrucibleRendererComponent(LinkerService linkerService) {
        this.linkerService = linkerService;
    }

    public boolean shouldRender(RenderMode renderMode) {
        return true;
    }

    public String render(String wiki, RenderContext context) {
        String repositoryName = null;
        String projectKey = null;
        if (context instanceof CrucibleRenderContext) {
            CrucibleRenderContext cruContext = (CrucibleRenderContext) context;
            repositoryName = cruContext.getParam(CrucibleRenderContext.Params.Repository, String.class);
            Review review = cruContext.getParam(CrucibleRenderContext.Params.Review, Review.class);
            if (review != null) {
                projectKey = review.getProject().getProjKey();
            }
        }
        RegionList regions = new RegionList();
        regions.add(new Region(0, wiki.length(), Collections.singletonMap(Linker.FINDLINKS_KEY, "true")));
        linkerService.getLinker(repositoryName, projectKey).insertLinks(wiki, regions);

        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (Region region : regions.asList()) {
            String href = region.getPropertyValue("href");
            // regions come in start order; one inside a link already written is skipped
            if (href == null || region.getStart() < pos || isInsideTag(wiki, region.getStart())) {
                continue;
            }
            out.append(wiki, pos, region.getStart());
            out.append("<a href=\"").append(href).append("\">");
            out.append(wiki, region.getStart(), region.getEnd());
            out.append("</a>");
            pos = region.getEnd();
        }
        out.append(wiki, pos, wiki.length());
        return out.toString();
    }

    /**
     * @return true when the offset is within an HTML tag or link already in the text
     */
    private static boolean isInsideTag(String text, int offset) {
        int open = text.lastIndexOf('<', offset);
        if (open >= 0 && text.indexOf('>', open) >= offset) {
            return true;
        }
        int anchor = text.lastIndexOf("<a ", offset);
        return anchor >= 0 && text.indexOf("</a>", anchor) >= offset;
    }
}
