package com.atlassian.fisheye.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the absolute URL of the application (no trailing "/"), for links that leave the page:
 * mails, feeds, callbacks.
 */
public interface SiteUrlBuilder {
    /** the configured (or guessed) site URL */
    String getSiteUrl();

    /** the site URL as seen by the request; the configured one when req is null */
    String getSiteUrl(HttpServletRequest req);
}
