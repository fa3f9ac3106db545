package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.JspUtils;
import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While a maintenance task runs (a backup, a database migration: MaintenanceManager.doMaintenance),
 * every page but the static files shows the maintenance message in its place.
 */
public class MaintenanceRewrite extends RewriteRule {
    private static final String MAINTENANCE_PAGE = "/WEB-INF/jsp/maintenance.jsp";

    public MaintenanceRewrite() {
        super(Pattern.compile("^.*$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        // the maintenance manager is a bean: without a started context nothing is under maintenance
        return !TotalityFilter.isStaticContent(match.group()) && SpringContext.isSetup()
                && new JspUtils().isDownForMaintenance() ? MAINTENANCE_PAGE : null;
    }
}
