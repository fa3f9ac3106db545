/*
 * Handles login form submissions and serves captcha images. A request with a non-empty captcha
 * parameter gets a PNG challenge; any other GET or POST goes through login, which checks
 * credentials with the UserManager, asks for a captcha after too many failures, and fills a
 * LoginServletParams bean stored as request attribute "p" for the JSP. On success the user is
 * redirected to the origUrl parameter or to the URL that redirectToLogin saved in the session,
 * after a safe-redirect check; on failure login.jsp is shown again. The SafeRedirectChecker is
 * fetched from Spring on first use and cached.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.filters.JsonRewrite;
import com.evbevex.fisheye.web.parameterbeans.LoginServletParams;
import com.evbevex.fisheye.web.security.CaptchaManager;
import com.evbevex.fisheye.web.util.SafeRedirectChecker;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
    /**
     * Session attribute holding the page the user asked for before being sent to log in.
     */
    public static final String ORIG_URL_SESSION_KEY = LoginServlet.class.getName()+".ORIG_URL";
    private static final String ORIG_URL_REQUEST_KEY = "origUrl";

    private SafeRedirectChecker safeRedirectChecker;

    public static void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Ajax requests get the JSON login page, and RSS readers (an RSS or rss parameter equal to
        // "true" in any case) get a bare 401. Browsers get the login form, with their original URL
        // saved first.
        if ( JsonRewrite.isAjaxRequest(req)) {
            req.getRequestDispatcher("/WEB-INF/jsp/login_json.jsp").forward(req, resp);
        } else if ("true".equalsIgnoreCase(req.getParameter("RSS")) || "true".equalsIgnoreCase(req.getParameter("rss"))) {
            ServletUtils.send401(resp);
        } else {
            // remember the original URL so we can return to it after a successful login
            String origUrl = ServletUtils.getOriginalRequestURIAndQueryString(req);
            // getSession() creates a session if none exists yet, so the saved URL outlives this
            // request.
            req.getSession().setAttribute(ORIG_URL_SESSION_KEY, origUrl);
             req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST are handled the same way, so the form may be submitted with either.
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String captchaId = req.getParameter("captcha");
        if (!StringUtil.nullOrEmpty(captchaId)) {
            sendCaptchaImage(req, resp, captchaId);
        } else {
            doLogin(req, resp);
        }
    }

    private void sendCaptchaImage(HttpServletRequest req, HttpServletResponse resp, String captchaId) throws IOException {
        BufferedImage challenge = CaptchaManager.getInstance().getImageChallengeForID(captchaId, req.getLocale());
        resp.setContentType("image/png");
        // no-store, no-cache and an Expires date at epoch zero stop browsers and proxies from
        // reusing an old captcha image.
        resp.setHeader("Cache-Control", "no-store");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0);
        ImageIO.write(challenge, "PNG", resp.getOutputStream());
    }

    private void doLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (login(req, resp)) {
            // redirect to whatever the current request params will allow
            ServletUtils.sendRedirectFrom(resp, getOriginalUrl(req), "login");
        } else {
            req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
        }
    }

    private String getOriginalUrl(HttpServletRequest req) {
        String destUrl = req.getParameter(ORIG_URL_REQUEST_KEY);

        if (StringUtil.nullOrEmpty(destUrl)) {
            destUrl = (String) req.getSession().getAttribute(ORIG_URL_SESSION_KEY);
        }

        // For example, "/ctx/logout" becomes "/ctx", so that returning after login does not log
        // the user out again.
        if (destUrl != null && destUrl.endsWith("/logout")) {  // trim off any trailing logouts
            destUrl = destUrl.substring(0, destUrl.length() - "/logout".length());
        }

        // check for malicious redirect
        if (StringUtil.nullOrEmpty(destUrl) || !getSafeRedirectChecker().canRedirectTo(destUrl)) {
            // With no usable URL, or one the checker rejects, the user is sent to the application
            // root under the context path.
            destUrl = req.getContextPath() + "/";
        }

        return destUrl;
    }

    /**
     * Returns true only when a username parameter is present and UserManager.login returns a
     * UserLogin. With no username parameter it returns false without an error message, so the
     * plain form is shown.
     */
    public static boolean login(HttpServletRequest req, HttpServletResponse resp) {
        String username = req.getParameter("username");
        String password = req.getParameter("password");
        boolean rememberme = req.getParameter("rememberme") != null;
        final LoginServletParams params = new LoginServletParams();
        req.setAttribute("p", params);

        if (username != null) {

            UserLogin userLogin = null;
            try {
                UserManager um = AppConfig.getsConfig().getUserManager();
                User specifiedUser = um.getActiveUser(username);

                // A failed captcha only sets the message; it does not skip the password check that
                // follows.
                if (specifiedUser != null && !validateCaptcha(req, specifiedUser)) {
                    params.setErrormsg("Captcha incorrect.");
                }

                userLogin = um.login(req, resp, username, password, rememberme);

                if (userLogin != null) {
                    // After success the user is reloaded by the username that the login returned,
                    // which may differ from the one typed.
                    specifiedUser = um.getActiveUser(userLogin.getUsername());
                }

                if (userLogin == null && specifiedUser != null && specifiedUser.hasExceededMaxFailedLoginAttempts()) {  // user tries to login with wrong password and has exceeded number of allowed attempts
                    Logs.APP_LOG.info("Login attempt for " + username + " who has exceeded max failed login attempts: " + specifiedUser.getFailedLoginAttempts());
                    // A new captcha id makes the redisplayed form ask for a captcha on the next
                    // attempt.
                    params.setCaptchaId(CaptchaManager.getInstance().makeCaptchaId());
                    return false;
                }
            }
            catch (DbException e) {
                Logs.APP_LOG.warn("error checking password", e);
                // Database errors get the same message as bad credentials.
                params.setErrormsg("Password incorrect or unknown user");
                return false;
            }
            catch (LicensePolicyException e) {
                Logs.APP_LOG.warn("problem logging in user", e);
                params.setErrormsg(e.getMessage());
                return false;
            }

            if (userLogin == null) {
                params.setErrormsg("Password incorrect or unknown user");
                return false;
            }

            // load pref with the user, and make sure the cookie stays little.
            PreferenceManager.loadUserPreference(req); // store in http session
            // Preferences are loaded into the HTTP session and the preference cookie is refreshed
            // only after a successful login.
            PreferenceManager.touchCookie(req, resp);
            return true;
        }
        return false;
    }

    /**
     * The check passes only when captchaId and captchaResponse are both non-empty and
     * CaptchaManager accepts the pair. On success the user's failed-attempt count is reset to zero
     * and saved, and that save can throw DbException.
     */
    private static boolean validateCaptcha(HttpServletRequest req, User feUser) throws DbException {
        boolean isValid = false;
        String captchaId = req.getParameter("captchaId");
        String captchaResponse = req.getParameter("captchaResponse");
        if (!StringUtil.nullOrEmpty(captchaId) && !StringUtil.nullOrEmpty(captchaResponse) && CaptchaManager.getInstance().validateResponseForID(captchaId, captchaResponse)) {
            feUser.setFailedLoginAttempts(0L);
            AppConfig.getsConfig().getUserManager().updateUser(feUser);
            isValid = true;
        }
        return isValid;
    }

    private SafeRedirectChecker getSafeRedirectChecker() {
        // Looked up on first use and then kept in the field for later requests.
        if (safeRedirectChecker == null) {
            safeRedirectChecker = SpringContext.getComponentByClass(SafeRedirectChecker.class);
        }
        return safeRedirectChecker;
    }



}
