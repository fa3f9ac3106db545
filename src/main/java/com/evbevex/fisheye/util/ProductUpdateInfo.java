package com.evbevex.fisheye.util;

import java.util.Date;

/**
 * A release announced by the update server.
 */
public class ProductUpdateInfo
{
    private final String version;
    private final String url;
    private final Date releaseDate;

    public ProductUpdateInfo(String version, String url, Date releaseDate)
    {
        this.version = version;
        this.url = url;
        this.releaseDate = releaseDate;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * @return where the release can be read about or downloaded, or null
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the release date, or null when not given
     */
    public Date getReleaseDate()
    {
        return releaseDate;
    }
}
