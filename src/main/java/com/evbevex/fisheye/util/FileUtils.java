package com.evbevex.fisheye.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File helpers.
 */
public final class FileUtils
{
    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private FileUtils()
    {
    }

    /**
     * Deletes a file or a directory with everything in it.
     *
     * @return whether it is gone (true also when it did not exist)
     */
    public static boolean deleteTree(File file)
    {
        if (file == null || !file.exists())
        {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * @return the path with every backslash turned into a forward slash
     */
    public static String normaliseSeparators(String path)
    {
        return path == null ? null : path.replace('\\', '/');
    }

    /**
     * @return a size for reading, in 1024 steps: "512 bytes", "1.5 KB", "20 MB"
     */
    public static String formatFileSize(long size)
    {
        int unit = 0;
        double value = size;
        while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        if (unit == 0)
        {
            return size + " " + SIZE_UNITS[0];
        }
        return new DecimalFormat("0.#").format(value) + " " + SIZE_UNITS[unit];
    }
}
