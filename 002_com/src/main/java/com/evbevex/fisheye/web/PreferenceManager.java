/*
 * Keeps a user's UI preferences as one CookiePreferences object per request, cached under a
 * request attribute so every lookup in that request shares it. Loading tries the logged-in user's
 * stored profile first, then the preference cookie, then an empty set. Changes arrive through
 * request parameters in doFilter, through setPreference or through getLastSelectedBranch. Each
 * write goes to the response cookie and, for a logged-in user with a profile, back into that
 * profile, so the two copies stay in step.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.UserProfile;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class PreferenceManager {

    /**
     * Cookie name
     */
    private static final String PREF_COOKIE_NAME = "crucibleprefs1";

    /**
     * request attribute name for storing a cookiepreferences object
     */
    private static final String ATTRIBUTE_NAME = "userPrefs";

    /**
     * 365 days
     */
    private static final int COOKIE_AGE = 60 * 60 * 24 * 365;


    /**
     * Returns the copy cached on the request when present. Only the first call in a request pays
     * for the profile or cookie lookup, and later callers see changes made by earlier ones.
     */
    public static CookiePreferences getPreferences(HttpServletRequest req) {
        CookiePreferences prefs = (CookiePreferences) req.getAttribute(ATTRIBUTE_NAME);
        if (prefs == null) {
            prefs = loadUserPreference(req);
        }
        return prefs;
    }

    public static String getPreference(HttpServletRequest req, String name) {
        return getPreferences(req).getMap().get(name);
    }

    public static String getCookieNameForPrefName(String prefName) {
        return CookiePreferences.getCookieNameForPrefName(prefName);
    }

    /**
     * The profile wins over the cookie. The cookie is read only when there is no logged-in user,
     * no profile, a database error, or the stored string parses to null. The result is cached on
     * the request before returning, so getPreferences will not load it again.
     */
    public static CookiePreferences loadUserPreference(HttpServletRequest req) {
        CookiePreferences prefs = null;
        // check the database if possible
        UserManager um = AppConfig.getsConfig().getUserManager();
        final UserLogin user = um.getCurrentUser(req);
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
        if (prefs == null) {
            // fallback to check for a cookie
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                // Only the first cookie with the preference name is used.
                for (Cookie cookie : cookies) {
                    if (PREF_COOKIE_NAME.equals(cookie.getName())) {
                        prefs = CookiePreferences.fromCookie(cookie);
                        break;
                    }
                }
            }
        }
        // Never returns null: when neither source gives a value, an empty preference set is
        // cached.
        if (prefs == null) {
            prefs = new CookiePreferences();
        }
        req.setAttribute(ATTRIBUTE_NAME, prefs);
        return prefs;
    }

    public static void doFilter(HttpServletRequest req, HttpServletResponse resp) {
        CookiePreferences up = getPreferences(req);
        Enumeration pnames = req.getParameterNames();
        while (pnames.hasMoreElements()) {
            String param = (String) pnames.nextElement();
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
        // Writes happen only when a setter reported a change, so ordinary requests add no cookie
        // header and no database write.
        if (up.isChanged()) {
            writeCookie(up, req, resp);
            req.setAttribute(ATTRIBUTE_NAME, up);
        }
    }

    /**
     * Rewrites the current preferences unchanged, which restarts the cookie's one-year lifetime
     * and saves them to the profile again.
     */
    public static void touchCookie(HttpServletRequest req, HttpServletResponse resp) {
        writeCookie(getPreferences(req), req, resp);
    }

    /**
     * General method used to set a preference and write the preferences cookie.
     *
     * @param req        the request
     * @param resp       the response
     * @param preference the Pref to set.
     * @param value      the value to set the pref to.
     */
    public static void setPreference(HttpServletRequest req, HttpServletResponse resp, CookiePreferences.Pref preference, String value) {
        CookiePreferences prefs = getPreferences(req);
        prefs.setValue(preference, value);
        writeCookie(prefs, req, resp);
    }

    /**
     * An empty serialised value turns the cookie into a deletion by setting max age 0. This must
     * come after makeCookie, which sets the one-year age. The same string, empty or not, is then
     * saved into a logged-in user's profile.
     */
    private static void writeCookie(CookiePreferences cp, HttpServletRequest req, HttpServletResponse resp) {
        String val = cp.asCookieValue();
        Cookie cookie = makeCookie(req, val);
        if (val.length() == 0) {
            cookie.setMaxAge(0);
        }
        resp.addCookie(cookie);
        // check the database if possible
        UserManager um = AppConfig.getsConfig().getUserManager();
        final UserLogin user = um.getCurrentUser(req);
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
        // A root-deployed application reports an empty context path, which is replaced with '/' so
        // the cookie covers the whole site.
        if (ctxPath.length() == 0) {
            ctxPath = "/";
        }
        cookie.setPath(ctxPath);
        cookie.setMaxAge(COOKIE_AGE);
        Logs.APP_LOG.debug("adding cookie " + ctxPath + " str=" + cookie.getValue());
        return cookie;
    }

    /**
     * Returns null both when nothing is stored for the repository and when the stored value fails
     * to parse. On a parse failure the 'lastbr' entry is blanked and written out, so the bad value
     * is not read again on later requests.
     */
    public static BranchSelectorPref.Branch getLastSelectedBranch(HttpServletRequest req, HttpServletResponse resp, String repName) {
        BranchSelectorPref.Branch branch = null;
        try {
            branch = getPreferences(req).getLastSelectedBranch(repName);
        }
        catch (JSONException e) {
            Logs.APP_LOG.warn("Branch cookie for " + repName + " was invalid: " + e.getMessage() + " - clearing branch cookie.");
            CookiePreferences up = getPreferences(req);
            up.putValue("lastbr", "");
            writeCookie(up, req, resp);
        }
        return branch;
    }

}
