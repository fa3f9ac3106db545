package com.evbevex.fisheye.util;

import com.evbevex.fisheye.FisheyeVersionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Component;

/**
 * Asks an update server whether a newer release than the running one exists. The server answers
 * with an XML document whose root holds &lt;version&gt;, and optionally &lt;url&gt; and
 * &lt;release-date&gt; (milliseconds since the epoch). Checks happen only when asked for.
 */
@Component("updatePoller")
public class ProductUpdatePoller
{
    private static final int TIMEOUT_MILLIS = 30000;

    private volatile Date lastChecked;
    private volatile ProductUpdateInfo latestVersion;

    /**
     * The update server could not be reached over HTTP (e.g. an error status).
     */
    public static class ProductUpdateHttpException extends Exception
    {
        private final boolean proxyError;

        public ProductUpdateHttpException(String message, boolean proxyError)
        {
            super(message);
            this.proxyError = proxyError;
        }

        /**
         * @return whether a proxy refused the request (HTTP 407)
         */
        public boolean isProxyError()
        {
            return proxyError;
        }
    }

    /**
     * Fetches the latest release from the server and records it.
     */
    public void checkForUpdates(String url) throws IOException, ProductUpdateHttpException, ProductUpdateParseException
    {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection instanceof HttpURLConnection)
        {
            HttpURLConnection http = (HttpURLConnection) connection;
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new ProductUpdateHttpException("HTTP " + status + " " + http.getResponseMessage(),
                        status == HttpURLConnection.HTTP_PROXY_AUTH);
            }
        }
        InputStream in = connection.getInputStream();
        try
        {
            latestVersion = parse(in);
            lastChecked = new Date();
        }
        finally
        {
            in.close();
        }
    }

    static ProductUpdateInfo parse(InputStream in) throws IOException, ProductUpdateParseException
    {
        Document doc;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(in);
        }
        catch (SAXException e)
        {
            throw new ProductUpdateParseException("Not an XML document: " + e.getMessage(), e);
        }
        catch (ParserConfigurationException e)
        {
            throw new ProductUpdateParseException(e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        String version = text(root, "version");
        if (StringUtil.nullOrEmpty(version))
        {
            throw new ProductUpdateParseException("No version given");
        }
        String date = text(root, "release-date");
        Date releaseDate = StringUtil.strToDate(date);
        if (date != null && releaseDate == null)
        {
            throw new ProductUpdateParseException("Not a release date: " + date);
        }
        return new ProductUpdateInfo(version.trim(), text(root, "url"), releaseDate);
    }

    private static String text(Element root, String name)
    {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public Date getLastChecked()
    {
        return lastChecked;
    }

    /**
     * @return the latest release found by the last check, or null before any check
     */
    public ProductUpdateInfo getLatestVersion()
    {
        return latestVersion;
    }

    /**
     * @return whether the last check found a release newer than the running one
     */
    public boolean isUpdateAvailable()
    {
        ProductUpdateInfo latest = latestVersion;
        return latest != null && compareVersions(latest.getVersion(), FisheyeVersionInfo.RELEASE_NUM) > 0;
    }

    /**
     * Compares dotted version numbers part by part ("3.10" is above "3.9"); a part that is not a
     * number compares as text.
     */
    static int compareVersions(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try
            {
                c = CompareUtil.compare(Long.parseLong(x), Long.parseLong(y));
            }
            catch (NumberFormatException e)
            {
                c = x.compareTo(y);
            }
            if (c != 0)
            {
                return c;
            }
        }
        return 0;
    }
}
