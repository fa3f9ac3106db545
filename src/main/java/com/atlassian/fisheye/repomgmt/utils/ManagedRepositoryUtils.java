/*
 * Static helpers that map repository names to and from their ".git" root names and build the clone
 * URL shown to a user. getRepositoryURI adds the user name only when the repository is not
 * anonymously readable. When the web server has SSL or an https proxy scheme, it switches an http
 * URL to https and adjusts the port. It then appends "/git/" and the root name. The SSL and
 * anonymous-read answers are read from the global AppConfig on each call.
 */
package com.atlassian.fisheye.repomgmt.utils;

import com.atlassian.fisheye.repomgmt.Configuration;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.Bind;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.UrlUtils;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to perform repository operations.
 * 
 */
public final class ManagedRepositoryUtils
{
    private static final String GIT_REPOSITORY_SUFFIX = ".git";
    private static final int DEFAULT_SSL_PORT = 443;

    public static String getRootName(String repositoryName)
    {
        // Example: "project" becomes "project.git". A null name throws NullPointerException from
        // checkNotNull.
        return Preconditions.checkNotNull(repositoryName) + GIT_REPOSITORY_SUFFIX;
    }

    public static String getRepositoryName(String root)
    {
        // This is the inverse of getRootName: "project.git" gives "project". Null, or a root
        // without the suffix, is returned as is.
        if (root != null && root.endsWith(GIT_REPOSITORY_SUFFIX))
        {
            return root.substring(0, root.length() - GIT_REPOSITORY_SUFFIX.length());
        }
        return root;
    }

    public static File getRepositoryRoot(Configuration config, String repositoryName)
    {
        return new File(config.getRepositoriesRoot(), getRootName(repositoryName));
    }

    public static String getRepositoryURI(String url, UserLogin user, String repositoryName)
    {
        final String username = user == null ? null : user.getUserName();
        return getRepositoryURI(url, username, repositoryName);
    }

    public static String getRepositoryURI(String url, String username, String repositoryName)
    {
        // credentials are only added when the repository does not allow anonymous read
        if (StringUtils.isNotEmpty(username) && !isAllowingAnonymousRead(repositoryName))
        {
            url = UrlUtils.addAuthentication(url, username);
        }
        if (isSSLEnabled() && StringUtils.startsWithIgnoreCase(url, "http:"))
        {
            // substring(5) drops exactly the five characters "http:", keeping the rest of the URL
            // from "//" on.
            url = "https:" + url.substring(5);
            url = updatePort(url, getSSLPort());
        }
        return url + "/git/" + getRootName(repositoryName);
    }

    private static String updatePort(String url, Integer sslPort)
    {
        // A null port, or the default 443, removes any port from the URL because https already
        // implies 443. Any other port, such as 8443, is written into the URL.
        if (sslPort != null && sslPort != DEFAULT_SSL_PORT)
        {
            url = UrlUtils.addPort(url, sslPort);
        }
        else
        {
            url = UrlUtils.removePort(url);
        }
        return url;
    }

    public static boolean isAllowingAnonymousRead(String repositoryName)
    {
        RepositoryHandle handle = AppConfig.getsConfig().getRepositoryManager().getRepository(repositoryName);
        // An unknown repository name yields a null handle and therefore false, so credentials are
        // added to its URL.
        return handle != null && isAllowingAnonymousRead(handle);
    }

    public static boolean isAllowingAnonymousRead(RepositoryHandle handle)
    {
        RepositoryType type = handle.getCfg().getRepositoryTypeConfig();
        if (type.isSetSecurity())
        {
            RepSecurityType security = type.getSecurity();
            // If the repository's own security does not defer to defaults (useDefaults unset or
            // false), only its own allowAnon flag counts. Otherwise the repository-defaults
            // security decides. A missing security block at either level means no anonymous read.
            if (!security.isSetUseDefaults() || !security.getUseDefaults())
            {
                return security.isSetAllowAnon() && security.getAllowAnon();
            }
            RepositoryDefaultsType defaultType = handle.getCfg().getRepositoryDefaults();
            if (defaultType.isSetSecurity())
            {
                RepSecurityType defaultSec = defaultType.getSecurity();
                return defaultSec.isSetAllowAnon() && defaultSec.getAllowAnon();
            }
        }

        return false;
    }

    public static boolean isSSLEnabled()
    {
        WebServerType webServer = AppConfig.getsConfig().getConfig().getWebServer();
        // A configured SSL listener alone is enough. Otherwise an http listener counts only if its
        // proxy scheme is "https", ignoring case.
        if (webServer.isSetSsl())
        {
            return true;
        }
        else if (webServer.isSetHttp())
        {
            HttpServerType httpServerType = webServer.getHttp();
            return httpServerType.isSetProxyScheme() && "https".equalsIgnoreCase(httpServerType.getProxyScheme());
        }
        else
        {
            return false;
        }
    }

    private static Integer getSSLPort()
    {
        WebServerType webServer = AppConfig.getsConfig().getConfig().getWebServer();
        if (webServer.isSetSsl())
        {
            Bind bind = Bind.parse(webServer.getSsl().getBind(), null, -1);
            // A parsed port of -1 becomes null, which updatePort treats like 443 and removes from
            // the URL.
            return bind.getPort() == -1 ? null : bind.getPort();
        }
        else if (webServer.isSetHttp())
        {
            HttpServerType httpServerType = webServer.getHttp();
            // With an https proxy, the proxy's port is used; if it is unset, null makes updatePort
            // strip the port.
            return httpServerType.isSetProxyPort() ? httpServerType.getProxyPort().intValue() : null;
        }
        else
        {
            // Reached only when neither ssl nor http is configured. In that case isSSLEnabled
            // returns false, so getRepositoryURI never gets here.
            throw new IllegalArgumentException("SSL is not configured");
        }
    }
}
