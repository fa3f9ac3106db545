package com.atlassian.fecru.gwt.admin.server;

/**
 * A GWT RPC service of the admin pages, which reads the request being served through its tracker.
 */
public interface AdminService {
    AdminRequestTracker getAdminTracker();
}
