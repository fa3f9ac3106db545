package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * The lock that lets only one process at a time use an instance directory: a lock on the file
 * var/instance.lock, held until {@link #release()} or the end of the process.
 */
public class InstanceLock {

    private static InstanceLock held;

    private final RandomAccessFile file;
    private final FileLock lock;

    private InstanceLock(RandomAccessFile file, FileLock lock) {
        this.file = file;
        this.lock = lock;
    }

    /**
     * @return the lock, or null when another process (or this one) already holds it
     */
    public static synchronized InstanceLock acquireLock() {
        if (held != null) {
            return null;
        }
        File varDir = AppConfig.getVarDir();
        varDir.mkdirs();
        File lockFile = new File(varDir, "instance.lock");
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(lockFile, "rw");
            FileLock lock = file.getChannel().tryLock();
            if (lock != null) {
                held = new InstanceLock(file, lock);
                return held;
            }
        } catch (OverlappingFileLockException e) {
            // held by this process already
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not lock " + lockFile + ": " + e.getMessage());
        }
        close(file);
        return null;
    }

    public void release() {
        try {
            lock.release();
        } catch (IOException e) {
            Logs.APP_LOG.warn("Could not release the instance lock: " + e.getMessage());
        }
        close(file);
        synchronized (InstanceLock.class) {
            if (held == this) {
                held = null;
            }
        }
    }

    private static void close(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
