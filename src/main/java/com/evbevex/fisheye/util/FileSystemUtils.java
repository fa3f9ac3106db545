package com.evbevex.fisheye.util;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * File system operations that depend on the platform: finding executables on the PATH, making files
 * private to the user running the program, and quoting paths for command lines.
 */
@Component("fileSystemUtils")
public class FileSystemUtils
{
    /**
     * @param names the executable's names to try, in order (e.g. "ssh", "ssh.exe")
     * @return the first file found on the PATH with one of the names, or null
     */
    public File searchPath(String... names)
    {
        String path = System.getenv("PATH");
        if (path == null)
        {
            return null;
        }
        for (String dir : path.split(File.pathSeparator))
        {
            for (String name : names)
            {
                File candidate = new File(dir, name);
                if (candidate.isFile() && candidate.canExecute())
                {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Lets only the owner read and write the file (and list a directory).
     *
     * @throws IOException when the permissions could not be set
     */
    public void privatise(File file) throws IOException
    {
        boolean ok = file.setReadable(false, false) && file.setReadable(true, true)
                && file.setWritable(false, false) && file.setWritable(true, true)
                && file.setExecutable(false, false);
        if (file.isDirectory())
        {
            ok = ok && file.setExecutable(true, true);
        }
        if (!ok)
        {
            throw new IOException("Could not restrict the permissions of " + file.getAbsolutePath());
        }
    }

    /**
     * @return the path with every space escaped by a backslash, so a command line keeps it as one
     *         word (on Windows, where backslash separates directories, the path is quoted instead)
     */
    public String spaceEscapeFilePath(String path)
    {
        if (OsUtils.isWindows())
        {
            return path.indexOf(' ') >= 0 ? "\"" + path + "\"" : path;
        }
        return path.replace(" ", "\\ ");
    }
}
