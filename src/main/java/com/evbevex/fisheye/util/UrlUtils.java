package com.evbevex.fisheye.util;

import com.evbevex.fisheye.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for repository and site URLs: credentials in the user-info part, ports, and hiding
 * passwords in text that is logged or shown.
 */
public final class UrlUtils
{
    /** scheme "://", optional user-info "user[:password]@", rest */
    private static final Pattern URL = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*://)(?:([^/@:]*)(?::([^/@]*))?@)?(.*)", Pattern.DOTALL);
    /** a password in the user-info part of any URL inside a text */
    private static final Pattern PASSWORD_IN_TEXT = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*://[^/@:\\s]*:)([^/@\\s]*)(@)");
    /** host and optional port at the start of the part after the user-info */
    private static final Pattern HOST_PORT = Pattern.compile("([^/:?#]*)(?::(\\d*))?(.*)", Pattern.DOTALL);

    private UrlUtils()
    {
    }

    /**
     * The parts of a URL: protocol + simpleUrl is the URL without its user-info.
     */
    public static class UrlDetails
    {
        /** e.g. "https://" */
        public final String protocol;
        /** the user name, or null */
        public final String username;
        /** the password, or null */
        public final String password;
        /** everything after the user-info, e.g. "host:8080/repo" */
        public final String simpleUrl;

        UrlDetails(String protocol, String username, String password, String simpleUrl)
        {
            this.protocol = protocol;
            this.username = username;
            this.password = password;
            this.simpleUrl = simpleUrl;
        }
    }

    /**
     * @return whether the text starts with a scheme and "://"
     */
    public static boolean isUrl(String text)
    {
        return text != null && URL.matcher(text).matches();
    }

    /**
     * @throws IllegalArgumentException when the text is not a URL
     */
    public static UrlDetails parse(String url)
    {
        Matcher m = URL.matcher(url);
        if (!m.matches())
        {
            throw new IllegalArgumentException("Not a URL");
        }
        return new UrlDetails(m.group(1), m.group(2), m.group(3), m.group(4));
    }

    /**
     * @return the URL with the user name in its user-info (replacing any there); unchanged for an
     *         empty user name or a text that is not a URL
     */
    public static String addAuthentication(String url, String username)
    {
        if (StringUtil.nullOrEmpty(username) || !isUrl(url))
        {
            return url;
        }
        UrlDetails d = parse(url);
        return d.protocol + encode(username) + "@" + d.simpleUrl;
    }

    /**
     * @param username the user name, or null to keep the one in the URL
     * @param password the password, or null for none
     * @return the URL with user name and password in its user-info; unchanged for a text that is not
     *         a URL or when there is neither a user name nor a password
     */
    public static String addAuthentication(String url, String username, String password)
    {
        if (!isUrl(url))
        {
            return url;
        }
        UrlDetails d = parse(url);
        String user = username != null ? encode(username) : d.username;
        if (StringUtil.nullOrEmpty(user) && StringUtil.nullOrEmpty(password))
        {
            return url;
        }
        StringBuilder sb = new StringBuilder(d.protocol).append(user == null ? "" : user);
        if (!StringUtil.nullOrEmpty(password))
        {
            sb.append(':').append(encode(password));
        }
        return sb.append('@').append(d.simpleUrl).toString();
    }

    private static String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the URL with its host followed by the port (replacing any port there)
     */
    public static String addPort(String url, int port)
    {
        return setPort(url, ":" + port);
    }

    /**
     * @return the URL without a port after its host
     */
    public static String removePort(String url)
    {
        return setPort(url, "");
    }

    private static String setPort(String url, String port)
    {
        if (!isUrl(url))
        {
            return url;
        }
        UrlDetails d = parse(url);
        Matcher m = HOST_PORT.matcher(d.simpleUrl);
        m.matches();
        String userInfo = d.username == null ? "" : d.username + (d.password == null ? "" : ":" + d.password) + "@";
        return d.protocol + userInfo + m.group(1) + port + m.group(3);
    }

    /**
     * @return the text with the password of every URL in it replaced by asterisks
     */
    public static String obfucscatePasswordsInString(String text)
    {
        if (text == null)
        {
            return null;
        }
        return PASSWORD_IN_TEXT.matcher(text).replaceAll("$1********$3");
    }

    /**
     * @return the site URL the program is reached at (configured, else worked out from the web
     *         server settings)
     */
    public static String getSiteUrl()
    {
        return AppConfig.getsConfig().getSiteURL();
    }
}
