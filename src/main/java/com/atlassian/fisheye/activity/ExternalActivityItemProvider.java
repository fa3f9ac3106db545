package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.evbevex.crucible.model.Principal;

import java.util.Map;

/**
 * A plugin module giving activity items from outside (e.g. linked applications).
 */
public interface ExternalActivityItemProvider {
    /**
     * @param exceptions receives the errors of linked applications that could not be asked
     */
    Iterable<ExternalActivityItem> findActivityItems(Principal user, ExternalActivityItemSearchParams params, Map<ApplicationLink, Exception> exceptions);

    boolean hasEarlierActivity(Principal user, ExternalActivityItem item, ExternalActivityItemSearchParams params);

    boolean hasLaterActivity(Principal user, ExternalActivityItem item, ExternalActivityItemSearchParams params);
}
