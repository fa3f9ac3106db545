package com.evbevex.fisheye.io;

import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * File and stream helpers.
 */
public final class IOHelper
{
    private static final int BUFFER_SIZE = 8192;

    private IOHelper()
    {
    }

    /**
     * Closes each of the given resources, skipping nulls; a failure to close is logged at debug level
     * and does not stop the others.
     */
    public static void close(Closeable... closeables)
    {
        for (Closeable c : closeables)
        {
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.debug("Error closing " + c, e);
                }
            }
        }
    }

    /**
     * Copies the stream to its end into the output (neither is closed).
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Writes the stream (not closed) to the file, replacing its content.
     */
    public static void copyStream(InputStream in, File file) throws IOException
    {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try
        {
            copyStream(in, out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Writes the file's content to the output (not closed).
     */
    public static void copyStream(File file, OutputStream out) throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try
        {
            copyStream(in, out);
        }
        finally
        {
            in.close();
        }
    }

    public static void copy(File from, File to) throws IOException
    {
        InputStream in = new FileInputStream(from);
        try
        {
            copyStream(in, to);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Renames a file, replacing the target; where a plain rename is not possible (another file
     * system, an existing target on some platforms) the file is copied and the source deleted.
     *
     * @return true
     * @throws IOException when the file could be neither renamed nor copied
     */
    public static boolean rename(File from, File to) throws IOException
    {
        if (from.renameTo(to))
        {
            return true;
        }
        copy(from, to);
        if (!from.delete())
        {
            Logs.APP_LOG.debug("Could not delete " + from + " after copying it to " + to);
        }
        return true;
    }

    public static void copyStringToFile(String content, String charset, File file) throws IOException
    {
        copyStringToFile(content, Charset.forName(charset), file);
    }

    public static void copyStringToFile(String content, Charset charset, File file) throws IOException
    {
        copyCharSequenceToFile(content, charset, file);
    }

    public static void copyCharSequenceToFile(CharSequence content, String charset, File file) throws IOException
    {
        copyCharSequenceToFile(content, Charset.forName(charset), file);
    }

    public static void copyCharSequenceToFile(CharSequence content, Charset charset, File file) throws IOException
    {
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
        try
        {
            out.append(content);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String copyReaderToString(Reader reader) throws IOException
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[BUFFER_SIZE];
            int n;
            while ((n = reader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        }
        finally
        {
            reader.close();
        }
    }

    public static String copyFileToString(Charset charset, File file) throws IOException
    {
        return copyReaderToString(new BufferedReader(new InputStreamReader(new FileInputStream(file), charset)));
    }

    /**
     * Rewrites a text file from one encoding into another.
     */
    public static void translateEncodings(File from, String fromEncoding, File to, String toEncoding) throws IOException
    {
        Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(from), fromEncoding));
        try
        {
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(to), toEncoding));
            try
            {
                char[] buffer = new char[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    public static void write(Writer out, String text) throws IOException
    {
        out.write(text);
    }

    public static void write(OutputStream out, byte b) throws IOException
    {
        out.write(b);
    }

    /**
     * Creates the directory and its parents.
     *
     * @throws IOException when it does not exist afterwards
     */
    public static void mkdirs(File dir) throws IOException
    {
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            throw new IOException("Could not create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Creates the directory and its parents where missing; a failure is logged.
     *
     * @return the directory
     */
    public static File ensureDirectoryExists(File dir)
    {
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            Logs.APP_LOG.warn("Could not create directory " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Creates an empty file, and its parent directories where missing.
     *
     * @return false when the file already existed
     */
    public static boolean createNewFile(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            mkdirs(parent);
        }
        return file.createNewFile();
    }

    /**
     * Deletes a file if it exists; a failure is logged.
     *
     * @return whether the file is gone
     */
    public static boolean deleteFile(File file)
    {
        if (file == null || !file.exists())
        {
            return true;
        }
        if (!file.delete() && file.exists())
        {
            Logs.APP_LOG.debug("Could not delete " + file.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Deletes the file if it exists and is empty.
     */
    public static void deleteIfEmpty(File file)
    {
        if (file != null && file.isFile() && file.length() == 0)
        {
            deleteFile(file);
        }
    }

    /**
     * Deletes the files (not directories) directly in the directory that the filter accepts.
     */
    public static void deleteFiles(File dir, FileFilter filter)
    {
        File[] files = dir.listFiles(filter);
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    deleteFile(file);
                }
            }
        }
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself.
     */
    public static void clearDir(File dir)
    {
        if (dir != null)
        {
            recursiveDelete(dir, Integer.MAX_VALUE, false);
        }
    }

    /**
     * Deletes the directory's content down to the given depth, and the directory itself.
     */
    public static void recursiveDelete(File dir, int depth)
    {
        recursiveDelete(dir, depth, true);
    }

    /**
     * Deletes what is inside a directory, down to the given depth (1: only the entries directly
     * inside; directories that are not empty at the depth limit stay).
     *
     * @param deleteSelf whether the directory itself is deleted too (when it ends up empty)
     */
    public static void recursiveDelete(File dir, int depth, boolean deleteSelf)
    {
        if (dir == null || !dir.exists())
        {
            return;
        }
        if (depth > 0)
        {
            File[] children = dir.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    if (child.isDirectory())
                    {
                        recursiveDelete(child, depth - 1, true);
                    }
                    else
                    {
                        deleteFile(child);
                    }
                }
            }
        }
        if (deleteSelf)
        {
            dir.delete();
        }
    }
}
