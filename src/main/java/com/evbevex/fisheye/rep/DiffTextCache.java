/*
 * Writes the added and removed diff text of file revisions into temporary files in a cache
 * directory, and also accepts raw bytes as a client of DuplicatingOutputStream. Each revision
 * follows a fixed order: startFileRevision, then addLine/removeLine or addByte/write, then
 * finishFileRevision. finishFileRevision closes the writers, deletes empty files and resets the
 * per-revision state. The temp files are handed to the CommonChangeInfo or CommonFileRevision
 * being processed. A failure or the file limit sets writeError, which silences writes until the
 * next revision; when the cache is disabled, every operation does nothing and dir is null.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonChangeInfo;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.util.DuplicatingOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

public class DiffTextCache implements DuplicatingOutputStream.Client
{
    /**
     * Per-revision writers: the two line writers are opened in line mode and the byte stream in
     * byte mode; all are null between revisions.
     */
    private FileWriter addedLineWriter;
    private FileWriter removedLineWriter;
    private OutputStream addedByteWriter;

    private final File dir;
    private File addFile;
    private File removeFile;

    /**
     * Set by an open or write failure, or when the file limit is reached. Later writes for the
     * current revision are skipped until startFileRevision or finishFileRevision clears it.
     */
    private boolean writeError = false;

    private final boolean enabled;
    /**
     * Upper bound on fileCount; once it is reached, startFileRevision opens no files.
     */
    private static final int MAX_DIFF_FILES = 20000;
    /**
     * Counts files created by getNewTempFile. It drops only in deleteFile and resets to zero in
     * clear, delete and ensureTmpFilesDeleted, so files that finishFileRevision removes as empty
     * still count.
     */
    private int fileCount;

    public void deleteFile(File addedFile)
    {
        if (enabled && addedFile != null)
        {
            // Only files directly inside this cache's directory are deleted and uncounted; any
            // other path is ignored.
            if (addedFile.getParentFile().equals(dir))
            {
                addedFile.delete();
                fileCount--;
            }
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void clear()
    {
        IOHelper.clearDir(dir);
        fileCount = 0;
    }

    public enum FileType
    {
        ADD, REMOVE
    }

    /**
     * Per-repository cache kept in a subdirectory named after the repository, under the
     * application's diff text cache directory.
     */
    public DiffTextCache(String repname, boolean enabled)
    {
        this.enabled = enabled;
        if (enabled)
        {
            File dirParent = AppConfig.getDiffTextCacheDir();

            dirParent.mkdir();

            // any existing cache for this repository is wiped out on creation
            dir = new File(dirParent, repname);
            if (dir.exists())
            {
                IOHelper.recursiveDelete(dir, 3, true);
            }
            dir.mkdirs();
        }
        else
        {
            dir = null;
        }
    }

    /**
     * A cache kept in the given directory (the diff text of one changeset), which is created when
     * missing and, unlike the per-repository cache, keeps the diff text already written there.
     * When disabled, dir is null.
     */
    public DiffTextCache(File dir, boolean enabled)
    {
        this.enabled = enabled;
        if (enabled)
        {
            this.dir = dir;
            dir.mkdirs();
        }
        else
        {
            this.dir = null;
        }
    }

    /**
     * @return true when the cache holds no diff text (always when disabled)
     */
    public boolean isEmpty()
    {
        String[] files = (dir == null) ? null : dir.list();
        return files == null || files.length == 0;
    }

    /**
     * Deletes the cache's directory with the diff text in it.
     */
    public void delete()
    {
        IOHelper.recursiveDelete(dir, 3, true);
        fileCount = 0;
    }

    public void startFileRevision(boolean asByteStream, CommonChangeInfo ci)
    {
        if (enabled)
        {
            startFileRevision(asByteStream);
            // When the limit was reached or opening failed, the change info keeps whatever temp
            // files it already had.
            if (!writeError)
            {
                ci.setTmpDiffAddedFile(addFile);
                ci.setTmpDiffRemovedFile(removeFile);
            }
        }
    }

    /**
     * Removes the files directly inside the directory, keeps the directory itself, and resets the
     * count.
     */
    public void ensureTmpFilesDeleted()
    {
        if (dir != null && dir.exists())
        {
            File[] files = dir.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    file.delete();
                }
            }
        }
        fileCount = 0;
    }

    public void startFileRevision(boolean asByteStream, CommonFileRevision cfr)
    {
        if (enabled)
        {
            startFileRevision(asByteStream);
            if (!writeError)
            {
                cfr.setTmpDiffAddedFile(addFile);
                cfr.setTmpDiffRemovedFile(removeFile);
            }
        }
    }

    private void startFileRevision(boolean asByteStream)
    {
        if (enabled)
        {
            writeError = false;
            try
            {
                // For example, with 20000 files counted, no new file is created and this revision
                // gets no diff text.
                if (fileCount >= MAX_DIFF_FILES)
                {
                    writeError = true;
                }
                else
                {
                    addFile = getNewTempFile();
                    // Byte mode creates only the added file, so removeFile keeps its previous
                    // value, which is null after finishFileRevision.
                    if (asByteStream)
                    {
                        addedByteWriter = new FileOutputStream(addFile);
                    }
                    else
                    {
                        removeFile = getNewTempFile();
                        addedLineWriter = new FileWriter(addFile);
                        removedLineWriter = new FileWriter(removeFile);
                    }
                }
            }
            catch (IOException e)
            {
                Logs.APP_LOG.error("Error initialising writing diff text to file", e);
                writeError = true;
            }
        }
    }

    public void addLine(String text)
    {
        if (enabled)
        {
            if (!writeError)
            {
                try
                {
                    IOHelper.write(addedLineWriter, text);
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.debug("Error writing diff text to file", e); // log for debug only to avoid cluttering logs
                    writeError = true;
                }
            }
        }
    }

    public void removeLine(String text)
    {
        if (enabled)
        {
            if (!writeError)
            {
                try
                {
                    IOHelper.write(removedLineWriter, text);
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.debug("Error writing diff text to file", e); // log for debug only to avoid cluttering logs
                    writeError = true;
                }
            }
        }
    }

    public void addByte(byte b)
    {
        if (enabled)
        {
            if (!writeError)
            {
                try
                {
                    IOHelper.write(addedByteWriter, b);
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.debug("Error writing diff text to file", e);
                    writeError = true;
                }
            }
        }
    }

    public void finishFileRevision()
    {
        if (enabled)
        {
            IOHelper.close(addedLineWriter);
            IOHelper.close(addedLineWriter);
            IOHelper.close(removedLineWriter);
            IOHelper.close(addedByteWriter);

            // Files left empty are deleted, so a revision that wrote nothing leaves no file in the
            // directory.
            IOHelper.deleteIfEmpty(addFile);
            IOHelper.deleteIfEmpty(removeFile);

            addFile = null;
            removeFile = null;
            addedLineWriter = null;
            removedLineWriter = null;
            addedByteWriter = null;
            // Clearing writeError here limits a failure to the revision that caused it.
            writeError = false;
        }
    }

    public File getNewTempFile() throws IOException
    {
        if (enabled)
        {
            fileCount++;
            // createTempFile adds its own unique part to the name, so files created in the same
            // millisecond don't collide.
            return File.createTempFile("DiffTextCache", "_" + Long.toString(System.currentTimeMillis()) + ".txt", dir);
        }
        else
        {
            return null;
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        if (enabled)
        {
            addByte((byte)b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (enabled)
        {
            // Sends bytes off through off+len-1 one at a time through addByte, so the error flag
            // is checked for each byte.
            for (int i = off; i < off+len; i++)
            {
                addByte(b[i]);
            }
        }
    }
}
