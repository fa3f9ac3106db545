package com.atlassian.fisheye.jira.applinks;

import com.atlassian.applinks.api.ApplicationId;

import org.springframework.stereotype.Component;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.UUID;

/**
 * Application link support for issue tracker servers.
 */
@Component("applicationLinkHelper")
public class ApplicationLinkHelper {
    /**
     * The id a link to the tracker at the given URL gets. It is derived from the URL alone, with a
     * trailing slash ignored, so the same server always maps to the same link.
     */
    public ApplicationId getJiraApplicationId(URI uri) {
        String normalised = uri.toString().replaceAll("/+$", "");
        try {
            return new ApplicationId(UUID.nameUUIDFromBytes(normalised.getBytes("UTF-8")).toString());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
