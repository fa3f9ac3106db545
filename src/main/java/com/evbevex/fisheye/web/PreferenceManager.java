/*
 * Keeps per-user display preferences in one cookie and, for a logged-in user, in the stored user
 * profile. Reads go through getPreferences, which caches the loaded object in a request attribute
 * so that later calls in the same request share one instance and see each other's changes. Writes
 * go through writeCookie, which sends the cookie and saves the same string into the profile, so
 * the two copies stay in step. doFilter applies changes sent as specially prefixed request
 * parameters.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.properties.UserRepositoryPropertyManager;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceManager {
    private static final String PREF_COOKIE_NAME = "crucibleprefs1";
    private static final String ATTRIBUTE_NAME = "userPrefs";

    /**
     * One year in seconds, 365 × 86,400 = 31,536,000, because Cookie max-age is given in seconds.
     */
    private static final int COOKIE_AGE = 365 * 24 * 60 * 60;

    /**
     * gets the user preferences associated of the current request
     */
    public static CookiePreferences getPreferences(HttpServletRequest req) {
        // loadUserPreference sets this attribute, so only the first call in a request does the
        // profile or cookie lookup.
        CookiePreferences prefs = (CookiePreferences) req.getAttribute(ATTRIBUTE_NAME);
        if (prefs == null) {
            prefs = loadUserPreference(req);
        }
        return prefs;
    }

    /**
     * @return null if the value is not set
     */
    public static String getPreference(HttpServletRequest req, String name) {
        return getPreferences(req).getMap().get(name);
    }

    /**
     * returns the name of a cookie used to persist the supplied preference name
     */
    public static String getCookieNameForPrefName(String prefName) {
        return CookiePreferences.getCookieNameForPrefName(prefName);
    }

    /**
     * Loads the preferences from the current user's profile, falling back to the
     * preferences cookie, and stores them as a request attribute.
     */
    public static CookiePreferences loadUserPreference(HttpServletRequest req) {
        CookiePreferences prefs = null;
        UserManager um = AppConfig.getsConfig().getUserManager();
        UserLogin user = um.getCurrentUser(req);

        // The profile takes precedence over the cookie; a database failure is only logged, and the
        // cookie is then consulted instead.
        if (user != null) {
            try {
                UserProfile prof = AppConfig.getsConfig().getUserProfileManager().getProfile(user.getUsername());
                if (prof != null) {
                    prefs = CookiePreferences.fromString(prof.getCookiePrefs());
                }
            } catch (DbException e) {
                Logs.APP_LOG.warn("error reading profile from database", e);
            }
        }
        // Reached for anonymous users, users without a profile, or a profile that gave no
        // preferences; only the first cookie with the matching name is used.
        if(prefs == null) {
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (PREF_COOKIE_NAME.equals(cookie.getName())) {
                        prefs = CookiePreferences.fromCookie(cookie);
                        break;
                    }
                }
            }

        }
        // With neither source available, an empty preference set is used and cached like any
        // other, so callers never get null.
        if (prefs == null) {
            prefs = new CookiePreferences();
        }
        req.setAttribute(ATTRIBUTE_NAME, prefs);
        return prefs;
    }

    /**
     * Processes request parameters to persist/reset the user preferences in this request;
     * if any preference changed, the cookie and the stored profile are updated.
     */
    public static void doFilter(HttpServletRequest req, HttpServletResponse resp) {
        CookiePreferences up = getPreferences(req);
        Enumeration pnames = req.getParameterNames();
        while (pnames.hasMoreElements()) {
            String param = (String) pnames.nextElement();
            // "@@" and "@+" must be tested before "@", because every such parameter also starts
            // with "@"; the number of characters stripped matches the prefix. For example,
            // "@@foo=1" sets foo through setValue, while "@foo=1" goes through
            // setValueUsingCookieName.
            if (param.startsWith("@@")) {
                String val = req.getParameter(param);
                up.setValue(param.substring(2), val);
            } else if (param.startsWith("@+")) {
                String val = req.getParameter(param);
                up.putValueUsingCookieName(param.substring(2), val);
            } else if (param.startsWith("@")) {
                String val = req.getParameter(param);
                up.setValueUsingCookieName(param.substring(1), val);
            }
        }
        // Only changed preferences are written, so ordinary requests send no cookie and do no
        // profile write.
        if (up.isChanged()) {
            writeCookie(up, req, resp);
            req.setAttribute(ATTRIBUTE_NAME, up);
        }
    }

    /**
     * sends the preferences cookie to the client again so that its expiry is renewed
     */
    public static void touchCookie(HttpServletRequest req, HttpServletResponse resp) {
        // Sends the current value again with a fresh one-year max age.
        writeCookie(getPreferences(req), req, resp);
    }

    public static void clearVisualisationPrefs(User user, HttpServletRequest req, HttpServletResponse resp,
    										   CookiePreferences preferences) {
    	preferences.removeVisualisationPrefs();
    	// This updates only the given user's in-memory profile object; writeCookie then saves the
    	// value to the profile of the request's current user.
    	if (user != null) 
    		user.getUserProfile().setCookiePrefs(preferences.asCookieValue());
    	
    	writeCookie(preferences, req, resp);
    }

    public static void clearBranchSelectorPrefs(User user, HttpServletRequest req, HttpServletResponse resp,
			   									CookiePreferences preferences) {
    	preferences.removeBranchSelectorPrefs();
    	if (user != null) 
    		user.getUserProfile().setCookiePrefs(preferences.asCookieValue());
    	
    	writeCookie(preferences, req, resp);
    }

    /**
     * sets a preference in this request
     */
    public static void setPreference(HttpServletRequest req, HttpServletResponse resp, CookiePreferences.Pref preference, String value) {
        // This is the request-cached object, so the change is visible to later reads in the same
        // request.
        CookiePreferences prefs = getPreferences(req);
        prefs.setValue(preference, value);
        writeCookie(prefs, req, resp);
    }


    private static void writeCookie(CookiePreferences cp, HttpServletRequest req, HttpServletResponse resp) {
        String val = cp.asCookieValue();
        Cookie cookie = makeCookie(req, val);
        // A max age of zero tells the browser to delete the cookie, so clearing every preference
        // removes the cookie instead of storing an empty one.
        if (val.length() == 0) {
            cookie.setMaxAge(0);
        }
        resp.addCookie(cookie);
        UserManager um = AppConfig.getsConfig().getUserManager();
        UserLogin user = um.getCurrentUser(req);
        // The profile is fetched, changed and saved back whole; a database error is only logged,
        // and the cookie already added to the response stays.
        if (user != null) {
            try {
                UserProfile prof = AppConfig.getsConfig().getUserProfileManager().getProfile(user.getUsername());
                if (prof != null) {
                    prof.setCookiePrefs(val);
                    AppConfig.getsConfig().getUserProfileManager().setProfile(user.getUsername(), prof);
                }
            } catch (DbException e) {
                Logs.APP_LOG.warn("error writing profile to database", e);
            }
        }
    }

    private static Cookie makeCookie(HttpServletRequest req, String val) {
        Cookie cookie = new Cookie(PREF_COOKIE_NAME, val);
        String ctxPath = req.getContextPath();
        // An application deployed at the root has an empty context path; "/" is used instead so
        // the cookie covers the whole site.
        if (ctxPath.length() == 0) {
            ctxPath = "/";
        }
        cookie.setPath(ctxPath);
        cookie.setMaxAge(COOKIE_AGE);
        Logs.APP_LOG.debug("adding cookie " + ctxPath + " str=" + cookie.getValue());
        return cookie;
    }

    public static BranchSelectorPref.Branch getLastSelectedBranch(HttpServletRequest req, HttpServletResponse resp, String repName) {
        BranchSelectorPref.Branch branch = null;
        UserManager um = AppConfig.getsConfig().getUserManager();
        UserLogin userLogin = um.getCurrentUser(req);
        User user = userLogin == null ? null : um.getActiveUser(userLogin.getUsername());
        // Anonymous requests, and logins with no active user, have no stored branch and get null.
        if(user == null) {
            return null;
        }
        UserRepositoryPropertyManager propertyManager = (UserRepositoryPropertyManager) SpringContext.getComponent("userRepositoryPropertyManager");
        try {
            // The last branch is stored as a JSON string per user and repository; a missing
            // property gives null.
            String lastSelected = propertyManager.loadProperty(user, repName, "branchSelector.lastSelected");
            if(lastSelected != null) {
                JSONObject json = new JSONObject(lastSelected);
                branch = new BranchSelectorPref.Branch(json);
            }
        }
        catch (JSONException e) {
            Logs.APP_LOG.warn("Branch preference for " + repName + " was invalid: " + e.getMessage(), e);
        }
        return branch;
    }
}
