/*
 * Helpers that the migration tasks share for the legacy handle. close logs and swallows any
 * exception, so cleanup in a finally block cannot replace the task's own result or exception. The
 * two readers run FEGroupEAV queries inside db0Handle.read to list group names, or the usernames
 * of one group.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.util.List;

public class DB0HandleUtil {
    public static void close(DB0Handle source) {
        try {
            if (source != null) {
                source.close();
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while closing InfinityDB after migration", e);
        }
    }

    public static List<String> getGroupNames(DB0Handle db0Handle) {
        return db0Handle.read(new DB0Handle.Reader<List<String>>() {
            @Override
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEGroupEAV groupEAV = new FEGroupEAV(db);
                return groupEAV.listGroupNames();
            }
        });
    }

    /**
     * groupName is final so that the anonymous reader can capture it.
     */
    public static List<String> getUsernamesInGroup(DB0Handle db0Handle, final String groupName) {
        return db0Handle.read(new DB0Handle.Reader<List<String>>() {
            @Override
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEGroupEAV groupEAV = new FEGroupEAV(db);
                return groupEAV.listUsernamesForGroup(groupName);
            }
        });
    }
}
