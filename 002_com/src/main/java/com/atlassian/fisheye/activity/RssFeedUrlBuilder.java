/*
 * Builds the URL for an activity RSS feed from a base path, optional request path info and copied
 * query parameters. Defaults for view and item count come from the setters or the current user's
 * profile. The setters must be called before build(). build() reads the current user from the
 * request, so it has to run while that request is live. If authentication is required and a user
 * is logged in, a login token scoped to the repository-level path is added as FEAUTH.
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

public class RssFeedUrlBuilder {

    private final String baseUrl;
    private final HttpServletRequest request;
    private Map<String, String[]> rssQueryParameters;
    private String view = "all";
    private boolean authenticationRequired = true;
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

    public void addRssQueryParameters(Map<String, String[]> rssQueryParameters) {
        // Copies the caller's map, so later changes to it don't reach the URL; calling again
        // replaces the earlier parameters rather than merging with them.
        this.rssQueryParameters = new HashMap<String,String[]>(rssQueryParameters);
    }

    public UrlHelper build() throws DbException {

        UrlHelper url = new UrlHelper();

        // this seizes on the constructor parameterized baseUrl but appends the request path info to it.
        Path base = new Path(baseUrl);
        // authBase stops after the command string and repository name, while base also gets the
        // local path. So the feed URL points at the file or directory, but the login token covers
        // the repository-level path.
        Path authBase = base;
        if(pathInfo != null) {
            CommandString cs = pathInfo.getCommandString();
            if (cs != null) {
                String csurl = cs.toUrlString();
                if (!StringUtil.nullOrEmpty(csurl))
                    base = new Path(base, "~" + csurl);
            }
            if (pathInfo.getRepname() != null)
                base = new Path(base, pathInfo.getRepname());

            authBase = base;
            if (!pathInfo.getLocalPath().isRoot())
                base = new Path(base, pathInfo.getLocalPath());
        }
        url.setUrl("/" + base.getPath());

        if(rssQueryParameters != null) {
            for (Map.Entry<String,String[]> entry : rssQueryParameters.entrySet()) {
                String key = entry.getKey();
                // Parameter names starting with "@" never reach the feed URL.
                if (key.startsWith("@"))
                    continue; // ignore @ params
                url.putParam(key, entry.getValue());
            }
        }
        UserManager um = AppConfig.getsConfig().getUserManager();
        UserProfileManager upm = AppConfig.getsConfig().getUserProfileManager();

        UserLogin user = um.getCurrentUser(request);
        UserProfile profile = user == null ? upm.getDefaultProfile() : upm.getProfile(user.getUserName());

        // Explicit query parameters win: view and max are only filled in when the copied
        // parameters lack them.
        if(!url.getParams().containsKey("view")) {
            url.putParam("view", view);
        }

        if(!url.getParams().containsKey("max")) {
            // With no max set, this falls back to the profile's changesets per page, and anonymous
            // users get the default profile. The value is stored in the field, so a later build()
            // on this builder reuses it.
            if(maxItems == null)
                maxItems = profile.getChangesetsPerPage();
            url.putParam("max", maxItems);
        }

        // Anonymous requests get no FEAUTH token, even when authentication is required.
        if (authenticationRequired && user != null) {
            LoginCookie lc = um.preCookUrl(request, "/" + authBase.getPath(), true);
            url.putParam("FEAUTH", lc.encode());
        }
        url.putParam("RSS", "true");

        return url;
    }
}
