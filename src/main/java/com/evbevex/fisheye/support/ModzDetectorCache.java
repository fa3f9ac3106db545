/*
 * Computes the modification report once per JVM and keeps it in a static field shared by every
 * instance. getModifications does a double-checked lookup. detect loads the registry, walks its
 * entries in path order, and asks hash for the MD5 hex of each file that is present. A missing or
 * unreadable registry, an unreadable file, or a missing MD5 provider all surface as
 * ModzRegistryException. A failed detection stores nothing, so the next call tries again.
 */
package com.evbevex.fisheye.support;

import com.atlassian.modzdetector.Modifications;
import com.atlassian.modzdetector.ModzRegistryException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Tells which files of the installation were changed or removed since it was shipped, by comparing
 * the files under the application home with the registry of their MD5 hashes shipped with it
 * ("hash-registry.properties": relative path = hash). The comparison runs once; later calls return
 * its result.
 */
public class ModzDetectorCache
{
    public static final String REGISTRY_FILE = "hash-registry.properties";

    /**
     * volatile, so that a thread reading it outside the lock sees a fully built result. It stays
     * null until the first successful detection.
     */
    private static volatile Modifications cached;

    public Modifications getModifications() throws ModzRegistryException
    {
        Modifications result = cached;
        if (result == null)
        {
            // The lock is on the class because the cache is static, so concurrent first calls run
            // detect only once. The second read inside the lock picks up a result that another
            // thread stored while this one waited.
            synchronized (ModzDetectorCache.class)
            {
                result = cached;
                if (result == null)
                {
                    result = detect(AppConfig.getAppHome());
                    cached = result;
                }
            }
        }
        return result;
    }

    static Modifications detect(File appHome) throws ModzRegistryException
    {
        File registryFile = new File(appHome, REGISTRY_FILE);
        if (!registryFile.isFile())
        {
            throw new ModzRegistryException("No hash registry found at " + registryFile.getAbsolutePath());
        }
        Properties registry = new Properties();
        try
        {
            InputStream in = new FileInputStream(registryFile);
            try
            {
                registry.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new ModzRegistryException("Could not read hash registry " + registryFile.getAbsolutePath(), e);
        }
        // Copying into a TreeMap orders the entries by path. Both result lists then come out
        // sorted instead of following the unspecified order of the Properties table.
        Map<String, String> sorted = new TreeMap<String, String>();
        for (String name : registry.stringPropertyNames())
        {
            sorted.put(name, registry.getProperty(name));
        }
        Modifications modifications = new Modifications();
        for (Map.Entry<String, String> e : sorted.entrySet())
        {
            File file = new File(appHome, e.getKey());
            // A listed path that is absent, or that is a directory, counts as removed and is not
            // hashed. Otherwise the stored hash is trimmed and compared ignoring case, so an
            // upper-case hash with trailing spaces in the registry still matches.
            if (!file.isFile())
            {
                modifications.removedFiles.add(e.getKey());
            }
            else if (!e.getValue().trim().equalsIgnoreCase(hash(file)))
            {
                modifications.modifiedFiles.add(e.getKey());
            }
        }
        return modifications;
    }

    private static String hash(File file) throws ModzRegistryException
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new DigestInputStream(new FileInputStream(file), md5);
            try
            {
                byte[] buffer = new byte[8192];
                // The loop only drains the stream; DigestInputStream feeds every byte it reads
                // into md5.
                while (in.read(buffer) != -1)
                {
                    // digested while reading
                }
            }
            finally
            {
                in.close();
            }
            // The digest is taken after the whole file has been read. The case of the hex text
            // doesn't matter because detect compares it ignoring case.
            return StringUtil.hexEncode(md5.digest());
        }
        catch (IOException e)
        {
            throw new ModzRegistryException("Could not read " + file.getAbsolutePath(), e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ModzRegistryException("MD5 is not available", e);
        }
    }
}
