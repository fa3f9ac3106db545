package com.evbevex.fisheye.util;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects files and directories under entry paths, then writes them all into one zip.
 */
public class Zipper
{
    private final Map<Path, File> entries = new LinkedHashMap<Path, File>();

    /**
     * @param entryPath where the file, or the content of the directory, goes in the zip
     */
    public void add(Path entryPath, File file)
    {
        entries.put(entryPath, file);
    }

    /**
     * Writes the zip to the stream, which is finished but not closed.
     */
    public void zip(OutputStream out) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (Map.Entry<Path, File> e : entries.entrySet())
        {
            write(zos, e.getKey().getPath(), e.getValue());
        }
        zos.finish();
        zos.flush();
    }

    private void write(ZipOutputStream zos, String name, File file) throws IOException
    {
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    write(zos, name + "/" + child.getName(), child);
                }
            }
        }
        else if (file.isFile())
        {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zos.putNextEntry(entry);
            IOHelper.copyStream(file, zos);
            zos.closeEntry();
        }
    }
}
