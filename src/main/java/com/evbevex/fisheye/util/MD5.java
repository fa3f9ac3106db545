package com.evbevex.fisheye.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hexadecimal text.
 */
public final class MD5
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private MD5()
    {
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes, e.g. "d41d8cd98f00b204e9800998ecf8427e" for ""
     */
    public static String hash(String text)
    {
        try
        {
            return hexEncode(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    public static String hexEncode(byte[] bytes)
    {
        return StringUtil.hexEncode(bytes);
    }
}
