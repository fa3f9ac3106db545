package com.evbevex.fisheye.web.filters;

/**
 * "/maintenance" shows the progress of a running maintenance task (backup, restore, upgrade).
 */
public class MaintenanceRewrite extends SimpleRegexRewriteRule {
    public MaintenanceRewrite() {
        super("^/maintenance/?$", "/fecru/maintenance.do");
    }
}
