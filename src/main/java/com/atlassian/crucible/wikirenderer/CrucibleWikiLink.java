package com.atlassian.crucible.wikirenderer;

import com.atlassian.renderer.links.BaseLink;
import com.atlassian.renderer.links.GenericLinkParser;
import com.evbevex.fisheye.syntax.Region;

/**
 * A wiki link that the linkers resolved (e.g. an issue key or a changeset id): the link goes where
 * the link region's href points.
 */
public class CrucibleWikiLink extends BaseLink {
    private final Region urlRegion;

    public CrucibleWikiLink(Region urlRegion, GenericLinkParser linkParser) {
        super(linkParser);
        this.urlRegion = urlRegion;
        this.url = urlRegion.getPropertyValue("href");
    }

    /**
     * @return the region the linker made for the link, carrying its href and type
     */
    public Region getUrlRegion() {
        return urlRegion;
    }
}
