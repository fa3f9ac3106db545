package com.atlassian.crucible.wikirenderer;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.web.NavBuilder;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.BaseLink;
import com.atlassian.renderer.links.GenericLinkParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class FishEyeUserLink extends BaseLink {

    private final User user;

    /**
     * Initialize a user link.
     *
     *
     *  @param context renderer context
     * @param linkParser link parser
     * @param user the link user.
     */
    public FishEyeUserLink(RenderContext context, GenericLinkParser linkParser, User user) {
        super(linkParser);
        this.user = user;

        String linkText = linkParser.getNotLinkBody();
        // Only "~" link bodies are user links; any other text makes construction fail with
        // IllegalArgumentException.
        if (!linkText.startsWith("~")) {
            throw new IllegalArgumentException("Link text '" + linkText + "' is not a user link.");
        }

        // A null, empty or whitespace-only display name falls back to the username as the visible
        // text.
        if (StringUtils.isBlank(user.getDisplayName())) {
            linkBody = user.getUsername();
        } else {
            linkBody = user.getDisplayName();
        }

        url = new StringBuilder(context.getBaseUrl()).append("/").append(NavBuilder.user(user)).toString();
    }

    /**
     * Returns any attributes that need to be added to the link. The string returned should start with a space.
     *
     * @return attributes
     */
    public String getLinkAttributes() {
        // The username is HTML-escaped because it is placed inside a quoted attribute value.
        return super.getLinkAttributes() + " class=\"user userorcommitter\" data-username=\"" + StringEscapeUtils.escapeHtml(user.getUsername()) + "\"";
    }
}
