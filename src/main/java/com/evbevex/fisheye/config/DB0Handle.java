package com.evbevex.fisheye.config;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.IOException;

/**
 * The instance's db0 store of users, groups, logins, watches and commit notifications (see
 * {@link DB0EAV}). Reads and writes run one at a time; a write is committed when it returns and
 * rolled back when it throws.
 */
public class DB0Handle {

    public interface Reader<T> {
        T read(InfinityDbHandle db) throws DbException;
    }

    public interface Writer<T> {
        T write(InfinityDbHandle db) throws DbException;
    }

    /**
     * A write that can fail with its own exception, which is passed on to the caller.
     */
    public interface WriterE<T, E extends Exception> {
        T write(InfinityDbHandle db) throws E, DbException;
    }

    private final InfinityDbHandle db;

    public DB0Handle(File file) throws IOException {
        db = DB0EAV.open(file);
    }

    public synchronized <T> T read(Reader<T> reader) {
        return reader.read(db);
    }

    public <T> T write(final Writer<T> writer) {
        return write(new WriterE<T, RuntimeException>() {
            public T write(InfinityDbHandle db) {
                return writer.write(db);
            }
        });
    }

    public synchronized <T, E extends Exception> T write(WriterE<T, E> writer) throws E, DbException {
        boolean done = false;
        try {
            T result = writer.write(db);
            db.commit();
            done = true;
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            if (!done) {
                try {
                    db.rollback();
                } catch (IOException e) {
                    // the write's own failure is the one reported
                }
            }
        }
    }

    public synchronized void close() throws IOException {
        db.close();
    }
}
