package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings one folder of a CVS repository up to date in the cache: the RCS files written since the
 * last scan, and those the cache does not know yet, are read again, stored and indexed. A folder
 * whose file count and newest modification time are unchanged is skipped.
 */
public class CachedDirUpdater {

    private final Path dir;
    private final CvsRepository rep;
    private final CvsCache cache;
    private final RepositoryStatus status;

    public CachedDirUpdater(Path dir, CvsRepository rep, CvsCache cache, RepositoryStatus status) {
        this.dir = dir;
        this.rep = rep;
        this.cache = cache;
        this.status = status;
    }

    /**
     * Reads the changed files of the folder into the cache.
     *
     * @return whether any file of the folder changed
     */
    public boolean scanPhase1() throws DbException, LicensePolicyException {
        RevisionInfoCache db = cache.getRevisionInfoCache();
        CvsDirInfo old = db.findCvsDirInfo(dir);

        Path[] files = rep.listFiles(dir);
        long[] modified = new long[files.length];
        long youngest = -1;
        for (int i = 0; i < files.length; i++) {
            try {
                modified[i] = rep.getFilesystemFileForPath(files[i]).lastModified();
            } catch (FileNotFoundException e) {
                // removed since the folder was listed
                modified[i] = -1;
            }
            youngest = Math.max(youngest, modified[i]);
        }
        if (old != null && old.getFileCount() == files.length && old.getYoungestTimestamp() == youngest) {
            return false;
        }

        List<RcsFileHistoryFactory.Result> histories = new ArrayList<RcsFileHistoryFactory.Result>();
        for (int i = 0; i < files.length; i++) {
            if (status.isStopRequested()) {
                // the folder info is not stored, so the next scan reads the folder again
                return !histories.isEmpty() && store(db, histories);
            }
            if (modified[i] == -1) {
                continue;
            }
            if (old == null || modified[i] > old.getYoungestTimestamp() || !db.isFile(files[i])) {
                try {
                    histories.add(rep.getFileHistory(files[i]));
                } catch (IOException e) {
                    Logs.APP_LOG.warn("could not read " + files[i] + " in " + rep.getName() + ": " + e.getMessage());
                } catch (RCSParser.ParseException e) {
                    Logs.APP_LOG.warn("could not parse " + files[i] + " in " + rep.getName() + ": " + e.getMessage());
                }
            }
        }
        boolean updated = store(db, histories);

        CvsDirInfo info = new CvsDirInfo(dir);
        info.setFileCount(files.length);
        info.setYoungestTimestamp(youngest);
        db.putDirInfo(info);
        return updated || old == null || old.getFileCount() != files.length;
    }

    private boolean store(RevisionInfoCache db, List<RcsFileHistoryFactory.Result> histories)
            throws DbException, LicensePolicyException {
        if (histories.isEmpty()) {
            return false;
        }
        db.index(histories);
        cache.getIndex().indexFiles(histories);
        return true;
    }
}
