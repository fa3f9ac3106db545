/*
 * Web action that serves one avatar image for a user name. It sets cache headers, then redirects
 * to the external avatar URL when the name resolves to an active user and external avatars are
 * configured. Otherwise it answers a matching If-None-Match with 304, or streams a thumbnail of
 * the stored or generic avatar and sends 404 if neither exists. The request parameters `username`,
 * `s` and `noCache` arrive through setters before `execute` runs.
 */
package com.atlassian.fisheye.gravatar;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.utils.HttpUtils;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.MD5;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class RenderAvatarAction extends ActionSupport implements ServletRequestAware, ServletResponseAware
{
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String username;
    private int s = 48;
    private boolean noCache;
    private AvatarManager avatarManager;
    private UserManager userManager;
    private AvatarTypeInfo avatarTypeInfo;

    public void setServletRequest(HttpServletRequest httpServletRequest)
    {
        this.request = httpServletRequest;
    }

    public void setServletResponse(HttpServletResponse httpServletResponse)
    {
        this.response = httpServletResponse;
    }

    public void setUsername(String username)
    {
        try
        {
            // The name arrives URL-encoded and is decoded as UTF-8; if decoding is unsupported,
            // the raw value is kept.
            this.username = URLDecoder.decode(username, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Logs.APP_LOG.error("UTF-8 is not supported", e);
            this.username = username;
        }
    }

    public void setS(int s)
    {
        // Clamps the requested size to 1..512: 0 becomes 1 and 1000 becomes 512.
        s = Math.min(s, 512);
        s = Math.max(s, 1);
        this.s = s;
    }

    public void setNoCache(boolean noCache)
    {
        this.noCache = noCache;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception
    {
        User user = userManager.getActiveUser(username);
        
        if (noCache)
        {
            response.setHeader("Cache-Control", "no-cache");
        }
        else
        {
            // Converts the configured TTL from minutes to milliseconds.
            long expires = 1000L * 60 * FishEyeSysProps.AVATAR_TTL_MINUTES;

            HttpUtils.addCacheHeaders(response, expires);
        }

        // If we should redirect to external avatar URL.
        if (user != null && avatarTypeInfo.isExternal())
        {
            // redirect it
            final String redirectUrl = AvatarTypeInfo.getExternalAvatarUrl(user, s, noCache);
            response.sendRedirect(redirectUrl);
            return NONE;
        }

        final String hash;
        if (user != null)
        {
            // Known users are looked up by the MD5 of their username. Otherwise the request value
            // itself is the avatar store key.
            hash = MD5.hash(user.getUsername());
        }
        else
        {
            hash = username;
        }

        // The ETag joins the build stamp, the avatar's last-modified value and the size, so it
        // changes after a rebuild, an avatar update or a different size request.
        String etag = createEtag(avatarManager.getAvatarLastModified(hash));
        if (etag.equals(request.getHeader("If-None-Match")))
        {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return NONE;
        }

        // Set before the body so the client can revalidate with If-None-Match next time.
        response.setHeader("ETag", etag);

        Avatar avatar = avatarManager.getAvatar(hash);

        if (avatar == null)
        {
            avatar = avatarManager.getGenericAvatar();
        }

        if (avatar == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return NONE;
        }

        response.setContentType(avatar.getContentType());

        ServletOutputStream out = response.getOutputStream();

        // The thumbnail is scaled to the clamped size `s` and encoded in the avatar's own format.
        ImageIO.write(avatar.getThumbnail(s), avatar.getFormatName(), out);

        return NONE;
    }

    private String createEtag(long lastModified)
    {
        return FisheyeVersionInfo.BUILD_STAMP + lastModified + s;
    }


    /*
     * Spring plumbing
     */
    @Autowired
    public void setAvatarManager(AvatarManager avatarManager)
    {
        this.avatarManager = avatarManager;
    }

    @Autowired
    public void setUserManager(UserManager userManager)
    {
        this.userManager = userManager;
    }

    @Autowired
    public void setAvatarTypeInfo(AvatarTypeInfo avatarTypeInfo)
    {
        this.avatarTypeInfo = avatarTypeInfo;
    }
}
