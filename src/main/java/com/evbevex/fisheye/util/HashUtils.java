package com.evbevex.fisheye.util;

/**
 * The digest used to key stored values (e.g. paths) by a short fixed-length text.
 */
public final class HashUtils
{
    private HashUtils()
    {
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes in lower-case hexadecimal
     */
    public static String getDefaultDigestHexEncoded(String text)
    {
        return MD5.hash(text);
    }
}
