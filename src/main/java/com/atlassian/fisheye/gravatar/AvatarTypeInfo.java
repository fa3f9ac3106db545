/*
 * Decides how avatar images are addressed and builds their URLs. The Spring component reads the
 * avatar configuration, picks `INTERNAL` or `EXTERNAL`, and stores itself in a static field so the
 * static URL builders can reach the configuration; those builders need the component to have been
 * constructed. Deleted users, null users and internal avatars get a URL under the site's "avatar"
 * path with a size query. Known users get a URL built from the configured base plus their gravatar
 * hash when an external URL is configured. `setType` rewrites the configuration so only the chosen
 * mode remains set.
 */
package com.atlassian.fisheye.gravatar;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config.ConfigParameters;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.AvatarType;
import com.evbevex.fisheye.config1.AvatarUrlType;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.UrlHelper;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "avatarTypeInfo")
public class AvatarTypeInfo
{
    /**
     * Default size for avatar images
     */
    private static final int DEFAULT_SIZE = 48;
    /**
     * This can be used for unknown users
     */
    public static final String J_DOE = "j_doe";

    /**
     * This can be used for nonexistent users
     */
    public static final String DELETED = "deleted";

    private static final String INTERNAL_AVATAR_CONTEXT = "avatar";
    /**
     * Substituted when the configured external URL normalises to just "/".
     */
    private static final String DEFAULT_EXTERNAL_AVATAR_URL = "http://www.gravatar.com/avatar/";
    /**
     * Assigned by the constructor, so the most recently built instance wins. Before any instance
     * exists, `getSiteUrl` and the other static builders throw NullPointerException when they
     * dereference it.
     */
    private static AvatarTypeInfo STATIC_REFERENCE;

    /**
     * Resolves the name to the active user and delegates. If that yields null and `isDeleted` is
     * false, the URL falls back to the `J_DOE` avatar in `customAvatarUrl`.
     */
    public static String getAvatarUrlAbs(final HttpServletRequest req, final String userName, final int size,
                                         final boolean noCache, final boolean isDeleted)
    {
        final UserManager um = SpringContext.getComponentByClass(UserManager.class);
        return getAvatarUrlAbs(req, um.getActiveUser(userName), Integer.valueOf(size), noCache, isDeleted);
    }

    /**
     * Each constant writes its own child element into the avatar configuration; `setType` calls it
     * only after clearing every existing element.
     */
    public enum Type
    {
        INTERNAL()
                {
                    @Override
                    protected void setType(final AvatarType avatar, String url, String suffix)
                    {
                        avatar.addNewInternal();
                    }
                },
        EXTERNAL()
                {
                    @Override
                    protected void setType(final AvatarType avatar, String url, String suffix)
                    {
                        // Only `EXTERNAL` keeps the url and suffix; `INTERNAL` ignores both
                        // arguments.
                        final AvatarUrlType avatarUrlType = avatar.addNewUrl();
                        avatarUrlType.setUrl(url);
                        avatarUrlType.setSuffix(suffix);
                    }
                };

        protected abstract void setType(final AvatarType t, String url, String suffix);
    }


    private final ConfigParameters config;
    private Type type;

    @Autowired
    public AvatarTypeInfo(ConfigParameters configParameters)
    {
        config = configParameters;

        final AvatarType avatar = config.getAvatarType();

        // `EXTERNAL` is chosen only when an URL is set and internal is not; with both or neither
        // set, the type is `INTERNAL`.
        if (!avatar.isSetInternal() && avatar.isSetUrl())
        {
            type = Type.EXTERNAL;
        }
        else
        {
            type = Type.INTERNAL;
        }
        STATIC_REFERENCE = this;
    }

    protected AvatarType getAvatarType()
    {
        return config.getAvatarType();
    }

    /**
     * Reads the live configuration, not the `type` field, so this and `isExternal` can both be
     * true while `getType` returns `INTERNAL`.
     */
    public boolean isInternal()
    {
        return config.getAvatarType().isSetInternal();
    }

    public boolean isExternal()
    {
        return config.getAvatarType().isSetUrl();
    }

    /**
     * External bases are normalised to end with "/". For example, "foo" becomes "foo/", while an
     * empty value becomes "/" and is replaced by the default. Internal mode uses the site URL plus
     * "/avatar/".
     */
    public String getUrl()
    {
        String url;

        if (isExternal())
        {
            url = config.getAvatarType().getUrl().getUrl();
            if (!url.endsWith("/"))
            {
                url = url + "/";
            }

            url = "/".equals(url) ? DEFAULT_EXTERNAL_AVATAR_URL : url;
        }
        else
        {
            url = getSiteUrl() + "/" + INTERNAL_AVATAR_CONTEXT + "/";
        }

        return url;

    }

    public String getTypeString()
    {
        // Yields "internal" or "external"; `Locale.US` keeps the lowercasing independent of the
        // server locale.
        return getType().name().toLowerCase(Locale.US);
    }

    public Type getType()
    {
        return type;
    }

    public String getSuffix()
    {
        // Uses the same check as `isExternal`, so the suffix is empty whenever no external URL is
        // configured.
        if (config.getAvatarType().isSetUrl())
        {
            return config.getAvatarType().getUrl().getSuffix();
        }
        else
        {
            return "";
        }
    }

    /**
     * Clears the internal, url and disabled options before writing the new one, so exactly one
     * option remains. A null `typeString` means `INTERNAL`; other values are matched against
     * constant names case-insensitively, and an unknown name makes `valueOf` throw
     * IllegalArgumentException.
     */
    public void setType(String typeString, String url, String suffix)
    {
        final AvatarType avatar = config.getAvatarType();
        if (avatar.isSetInternal())
            avatar.unsetInternal();
        if (avatar.isSetUrl())
            avatar.unsetUrl();
        if (avatar.isSetDisabled())
            avatar.unsetDisabled();

        typeString = typeString != null ? typeString.toUpperCase(Locale.US) : Type.INTERNAL.name();
        final Type type = Type.valueOf(typeString);
        type.setType(avatar, url, suffix);
        // Keeps the in-memory type consistent with the rewritten configuration.
        this.type = type;
    }

    public static String getAvatarUrl(final User user, final Integer size)
    {
        return getAvatarUrl(user, size, false, false, false);
    }

    public static String getAvatarUrl(final String userName, final Integer size)
    {
        final UserManager um = SpringContext.getComponentByClass(UserManager.class);
        return getAvatarUrl(um.getActiveUser(userName), size, false, false, false);
    }

    public static String getAvatarUrl(final User user, final Integer size, boolean noCache)
    {
        return getAvatarUrl(user, size, noCache, false, false);
    }

    public static String getFullAvatarUrl(final User user, final Integer size, boolean noCache)
    {
        return getAvatarUrl(user, size, noCache, true, false);
    }

    public static String getDeletedAvatarUrl(final Integer size)
    {
        return getAvatarUrl(null, size, false, false, true);
    }

    /**
     * A null user yields the `J_DOE` avatar URL.
     */
    public static String getFullAvatarUrl(final Integer size)
    {
        return getFullAvatarUrl((User) null, size);
    }

    public static String getFullAvatarUrl(final String username, final Integer size)
    {
        final UserManager um = SpringContext.getComponentByClass(UserManager.class);
        return getFullAvatarUrl(um.getActiveUser(username), size);
    }

    public static String getFullAvatarUrl(final User user, final Integer size)
    {
        return getAvatarUrl(user, size, false, true, false);
    }

    public static String getUnknownAvatarUrl(final Integer size)
    {
        return getAvatarUrl(null, size, false);
    }
    public static String getFullUnknownAvatarUrl(final Integer size)
    {
        return getFullAvatarUrl((User) null, size);
    }

    private static String getSiteUrl()
    {
        return STATIC_REFERENCE.config.getSiteURL();
    }

    public static String getAvatarUrlAbs(final HttpServletRequest req, final User user, final Integer size,
                                         boolean noCache, boolean isDeleted)
    {
        // With a request, the base comes from the request's own URL; without one, it falls back to
        // the configured site URL.
        final String contextPath = req == null ? getSiteUrl() : ServletUtils.getBaseUrl(req);
        return getAvatarUrl(contextPath, user, size, noCache, isDeleted);
    }


    public static String getAvatarUrl(final User user, final Integer size, boolean noCache, final boolean fullUrls,
                                      boolean isDeleted)
    {
        // `fullUrls` switches only the prefix: the absolute site URL versus the relative context
        // path.
        final String contextPath = fullUrls ? getSiteUrl() : STATIC_REFERENCE.config.getContextPath();

        return getAvatarUrl(contextPath, user, size, noCache, isDeleted);
    }

    public static String getAvatarUrl(final String contextPath, final User user, final Integer size, boolean noCache, final boolean isDeleted)
    {
       // `isDeleted` takes priority and ignores the user entirely.
       return  isDeleted ? deletedUrl(contextPath, size, noCache) :  customAvatarUrl(contextPath, user, size, noCache);
    }

    /**
     * Builds the query string "?s=$size", followed by "&noCache=true" when requested.
     */
    private static String getParamString(final Integer size, final boolean noCache)
    {
        // For example, size null with `noCache` true gives "?s=48&noCache=true", and size 20 with
        // `noCache` false gives "?s=20".
        String paramString = "?s=" + (size != null ? size : DEFAULT_SIZE);
        if (noCache)
        {
            paramString = paramString + (StringUtil.nullOrEmpty(paramString) ? "?noCache=true" : "&noCache=true");
        }
        return paramString;
    }

    /**
     * `user` must be non-null because its gravatar hash is read directly. The result is the
     * configured base plus the hash, an "s" size parameter, "d"="mm" when external, then any
     * parameters parsed from the configured suffix.
     */
    public static String getExternalAvatarUrl(final User user, final Integer size, final boolean noCache)
    {
        final AvatarTypeInfo avatarTypeInfo = STATIC_REFERENCE;
        final UrlHelper fallbackUrl = new UrlHelper();
        // `setEncodedUrl` is used because the base and hash are already URL-safe text.
        fallbackUrl.setEncodedUrl(avatarTypeInfo.getUrl() + user.getGravatarHash());
        fallbackUrl.putParam("s", Integer.valueOf(size != null ? size : DEFAULT_SIZE));

        if (avatarTypeInfo.isExternal())
        {
            fallbackUrl.putParam("d", "mm");
        }

        fallbackUrl.parseAndAddParams(avatarTypeInfo.getSuffix());

        return fallbackUrl.toString();
    }

    private static String customAvatarUrl(final String contextPath, final User user, final Integer size, boolean noCache)
    {
        // Unknown users map to the shared `J_DOE` name instead of a per-user avatar.
        if (user == null)
        {
            return internalUrl(contextPath, J_DOE, size, noCache);
        }

        final AvatarTypeInfo avatarTypeInfo = STATIC_REFERENCE;
        if (avatarTypeInfo.isExternal())
        {
            return getExternalAvatarUrl(user, size, noCache);
        }
        else
        {
            return internalUrl(contextPath, user.getUsername(), size, noCache);
        }
    }

    private static String deletedUrl(final String contextPath, final Integer size, boolean noCache)
    {
        return internalUrl(contextPath, DELETED, size, noCache);
    }

    /**
     * Callers pass a user name or the `J_DOE` and `DELETED` names as `emailHash`. For example,
     * context "/fe", name "j_doe" and size 20 give "/fe/avatar/j_doe?s=20", with the name segment
     * URI-encoded.
     */
    private static String internalUrl(final String contextPath, final String emailHash, final Integer size, boolean noCache)
    {
        final UrlHelper urlHelper = new UrlHelper();
        urlHelper.setUrl(INTERNAL_AVATAR_CONTEXT);

        String paramString = getParamString(size, noCache);
        return String.format("%s/%s/%s%s", contextPath, INTERNAL_AVATAR_CONTEXT, FishEyeURLEncoder.uriEncode(emailHash), paramString);
    }
}
