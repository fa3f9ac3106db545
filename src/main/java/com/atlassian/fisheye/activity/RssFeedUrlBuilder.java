/*
 * Builds the URL of an RSS feed for the current request. Callers set the base URL, optional path
 * info, view, max items, the authentication flag and the query parameters, then build() assembles
 * them into a UrlHelper. The path is the base, then "~" plus the command string, then the
 * repository name, then any non-root local path. Query parameters copied from the request are
 * added first, view and max are filled in only when missing, a login cookie token is added for a
 * logged-in user, and RSS=true is set on every build.
 */
package com.atlassian.fisheye.activity;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.LoginCookie;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.CommandString;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A progressive builder for RSS feed urls
 */
public class RssFeedUrlBuilder {
    private final String baseUrl;
    private final HttpServletRequest request;

    private Map<String,String[]> rssQueryParameters;
    /**
     * Used only when the copied query parameters have no "view" entry.
     */
    private String view = "all";
    private boolean authenticationRequired = true;
    /**
     * Null until set. When max is missing, build() falls back to the user's profile and stores
     * that value here, so later builds reuse it.
     */
    private Integer maxItems;
    private FishEyePathInfo pathInfo;

    public RssFeedUrlBuilder(HttpServletRequest request, String baseUrl) {
        this.baseUrl = baseUrl;
        this.request = request;
    }

    public void setPathInfo(FishEyePathInfo pathInfo) {
        this.pathInfo = pathInfo;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void addRssQueryParameters(Map<String,String[]> rssQueryParameters) {
        // Copies the map so later changes to the caller's map aren't seen. The String[] values
        // themselves are shared, not copied.
        this.rssQueryParameters = new HashMap<String, String[]>(rssQueryParameters);
    }

    public UrlHelper build() throws DbException {
        UrlHelper url = new UrlHelper();
        Path base = new Path(baseUrl);
        // Without path info, the cookie URL and the feed URL are the same path.
        Path authBase = base;
        if (pathInfo != null) {
            CommandString cs = pathInfo.getCommandString();
            if (cs != null) {
                String csurl = cs.toUrlString();
                if (!StringUtil.nullOrEmpty(csurl)) {
                    base = new Path(base, "~" + csurl);
                }
            }

            if (pathInfo.getRepname() != null) {
                base = new Path(base, pathInfo.getRepname());
            }
            // authBase stops at the repository level, so the login cookie below is made for that
            // URL and not for the single local path added next.
            authBase = base;

            if (!pathInfo.getLocalPath().isRoot()) {
                base = new Path(base, pathInfo.getLocalPath());
            }
        }

        url.setUrl("/" + base.getPath());

        if (rssQueryParameters != null) {
            // params that were accumulated prior, excluding those starting with "@"
            for (Map.Entry<String, String[]> entry : rssQueryParameters.entrySet()) {
                String key = entry.getKey();
                // Keys starting with "@" are left out of the feed URL. All other keys are copied,
                // including any view or max the request already carried, and those take precedence
                // over the defaults below.
                if (!key.startsWith("@")) {
                    url.putParam(key, entry.getValue());
                }
            }
        }

        final UserManager um = AppConfig.getsConfig().getUserManager();
        final UserProfileManager upm = AppConfig.getsConfig().getUserProfileManager();
        final UserLogin user = um.getCurrentUser(request);
        // Anonymous requests use the default profile; the profile only matters when max has to be
        // derived.
        final UserProfile profile = user == null ? upm.getDefaultProfile() : upm.getProfile(user.getUserName());

        // must have a view param for RSS to work
        //
        if (!url.getParams().containsKey("view")) {
            url.putParam("view", view);
        }

        if (!url.getParams().containsKey("max")) {
            // must have a max param for RSS.
            // Base this out of their user profile if none specified
            if (maxItems == null) {
                maxItems = profile.getChangesetsPerPage();
            }
            url.putParam("max", maxItems);
        }

        // With authentication turned off or no current user, the feed URL carries no FEAUTH token;
        // otherwise only the encoded cookie token goes into the URL.
        if (authenticationRequired && user != null) {
            // apply a login cookie for the current user into the RSS url
            LoginCookie lc = um.preCookUrl(request, "/" + authBase.getPath(), true);
            url.putParam("FEAUTH", lc.getLoginCookieToken().encode());
        }

        // Added on every build, whether or not a user or path info is present.
        url.putParam("RSS", "true");

        return url;
    }
}
