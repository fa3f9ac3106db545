package com.evbevex.obfuscate.idbn9vw1p;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.zip.CRC32;

/**
 * A database: the ItemSpace kept in one file. All items are held in memory in
 * key order. Changes are seen at once by every user of the database and become
 * durable on {@link #commit()}, which appends them to the file as one batch;
 * {@link #rollBack()} undoes the changes made since the last commit.
 * <p>
 * The file is a header followed by batches. A batch is a sequence of records
 * (an op byte, 1 insert or 2 delete, a char count and the key chars) closed by
 * a commit record (op byte 3, the record count and a CRC of the batch). On open
 * the complete batches are replayed and a torn last batch is cut off. When the
 * file has grown well past the size of the items it holds, it is rewritten as a
 * single batch.
 */
public class _n9vw1pIDB extends _ItemSpace {

    private static final String VERSION = "3.0.21 2013.08.04_07.20 Deployment edition";
    private static final byte[] MAGIC = {'n', '9', 'v', 'w', '1', 'p', 'D', 'B'};
    private static final int FORMAT = 1;
    private static final int HEADER_LENGTH = MAGIC.length + 4;
    private static final byte OP_INSERT = 1;
    private static final byte OP_DELETE = 2;
    private static final byte OP_COMMIT = 3;
    /** Files smaller than this are never rewritten. */
    private static final long MIN_COMPACT_LENGTH = 1 << 20;

    static final Comparator<char[]> KEY_ORDER = new Comparator<char[]>() {
        public int compare(char[] x, char[] y) {
            return _Cu.compareKeys(x, y);
        }
    };

    /**
     * The locks and commits of the transactional item spaces opened on this
     * database.
     */
    final _ItemLockManager lockManager;

    /** The items, as bare key chars. */
    final ConcurrentSkipListSet<char[]> items = new ConcurrentSkipListSet<char[]>(KEY_ORDER);

    private final File file;
    private final boolean writeable;
    private RandomAccessFile raf;
    private FileChannel channel;
    private volatile boolean closed;

    /** Changes since the last commit, in order; op byte then key. */
    private final List<Object[]> journal = new ArrayList<Object[]>();
    /** The bytes the items would take in a freshly written file. */
    private long liveLength;

    private _n9vw1pIDB(File file, boolean writeable) throws IOException {
        this.file = file;
        this.writeable = writeable;
        this.lockManager = new _ItemLockManager(this);
        raf = new RandomAccessFile(file, writeable ? "rw" : "r");
        channel = raf.getChannel();
        try {
            load();
            if (writeable)
                compactIfLarge();
        } catch (IOException e) {
            raf.close();
            throw e;
        }
    }

    /**
     * Creates a new, empty database file.
     *
     * @param overwrite whether an existing file is replaced; otherwise an
     *            existing file is an error
     */
    public static _n9vw1pIDB create(String path, boolean overwrite) throws IOException {
        File f = new File(path);
        if (f.exists() && !overwrite)
            throw new IOException("database file already exists: " + path);
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        try {
            r.setLength(0);
            r.write(header());
            r.getFD().sync();
        } finally {
            r.close();
        }
        return new _n9vw1pIDB(f, true);
    }

    /**
     * Opens an existing database file.
     *
     * @param writeable false to open it read-only
     * @param cacheSize the memory the database may use for caching, in bytes;
     *            all items are held in memory, so it is not needed
     */
    public static _n9vw1pIDB open(String path, boolean writeable, long cacheSize) throws IOException {
        File f = new File(path);
        if (!f.isFile())
            throw new IOException("no database file: " + path);
        return new _n9vw1pIDB(f, writeable);
    }

    /**
     * Prints the version of the database engine to standard output.
     */
    public static void getVersion() {
        System.out.println("n9vw1pIDB " + VERSION);
    }

    private static byte[] header() {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH);
        b.put(MAGIC).putInt(FORMAT);
        return b.array();
    }

    // ------------------------------------------------------------------ file

    private void load() throws IOException {
        long length = channel.size();
        if (length < HEADER_LENGTH)
            throw new IOException("not a database file: " + file);
        ByteBuffer h = ByteBuffer.allocate(HEADER_LENGTH);
        channel.read(h, 0);
        h.flip();
        for (int i = 0; i < MAGIC.length; i++)
            if (h.get() != MAGIC[i])
                throw new IOException("not a database file: " + file);
        int format = h.getInt();
        if (format != FORMAT)
            throw new IOException("unknown database format " + format + ": " + file);

        channel.position(HEADER_LENGTH);
        InputStream in = Channels.newInputStream(channel);
        DataInputStream din = new DataInputStream(new java.io.BufferedInputStream(in, 1 << 16));
        long goodEnd = HEADER_LENGTH;
        long pos = HEADER_LENGTH;
        List<Object[]> batch = new ArrayList<Object[]>();
        CRC32 crc = new CRC32();
        try {
            for (;;) {
                byte op = din.readByte();
                pos++;
                if (op == OP_COMMIT) {
                    int count = din.readInt();
                    long sum = din.readLong();
                    pos += 12;
                    if (count != batch.size() || sum != crc.getValue())
                        break;
                    for (Object[] rec : batch)
                        apply(((Byte) rec[0]).byteValue(), (char[]) rec[1]);
                    batch.clear();
                    crc.reset();
                    goodEnd = pos;
                } else if (op == OP_INSERT || op == OP_DELETE) {
                    int n = din.readUnsignedShort();
                    char[] key = new char[n];
                    for (int i = 0; i < n; i++)
                        key[i] = din.readChar();
                    pos += 2 + 2L * n;
                    crc.update(op);
                    crc.update(n >> 8);
                    crc.update(n);
                    for (int i = 0; i < n; i++) {
                        crc.update(key[i] >> 8);
                        crc.update(key[i]);
                    }
                    batch.add(new Object[] {Byte.valueOf(op), key});
                } else
                    break;
            }
        } catch (EOFException e) {
            // a torn last batch; it is dropped below
        }
        if (goodEnd < length && writeable)
            channel.truncate(goodEnd);
        channel.position(goodEnd);
    }

    private void apply(byte op, char[] key) {
        if (op == OP_INSERT) {
            if (items.add(key))
                liveLength += 3 + 2L * key.length;
        } else if (items.remove(key))
            liveLength -= 3 + 2L * key.length;
    }

    private static void writeRecord(DataOutputStream out, CRC32 crc, byte op, char[] key) throws IOException {
        out.writeByte(op);
        out.writeShort(key.length);
        for (char c : key)
            out.writeChar(c);
        crc.update(op);
        crc.update(key.length >> 8);
        crc.update(key.length);
        for (char c : key) {
            crc.update(c >> 8);
            crc.update(c);
        }
    }

    private static void writeCommit(DataOutputStream out, CRC32 crc, int count) throws IOException {
        out.writeByte(OP_COMMIT);
        out.writeInt(count);
        out.writeLong(crc.getValue());
    }

    /**
     * Rewrites the file as a single batch when it has grown to more than twice
     * the size of its items.
     */
    private void compactIfLarge() throws IOException {
        long length = channel.size();
        if (length < MIN_COMPACT_LENGTH || length < 2 * (liveLength + HEADER_LENGTH + 13))
            return;
        File tmp = new File(file.getPath() + ".tmp");
        RandomAccessFile r = new RandomAccessFile(tmp, "rw");
        try {
            r.setLength(0);
            DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(
                    Channels.newOutputStream(r.getChannel()), 1 << 16));
            out.write(header());
            CRC32 crc = new CRC32();
            int count = 0;
            for (char[] key : items) {
                writeRecord(out, crc, OP_INSERT, key);
                count++;
            }
            writeCommit(out, crc, count);
            out.flush();
            r.getFD().sync();
        } finally {
            r.close();
        }
        channel.close();
        raf.close();
        if (!tmp.renameTo(file)) {
            // a rename over an existing file fails on some platforms
            if (!file.delete() || !tmp.renameTo(file))
                throw new IOException("could not replace " + file + " with " + tmp);
        }
        raf = new RandomAccessFile(file, "rw");
        channel = raf.getChannel();
        channel.position(channel.size());
    }

    private void checkOpen() throws IOException {
        if (closed)
            throw new IOException("database closed: " + file);
    }

    private void checkWriteable() throws IOException {
        checkOpen();
        if (!writeable)
            throw new IOException("database opened read-only: " + file);
    }

    // ------------------------------------------------------------------ transactions

    /**
     * Makes the changes since the last commit durable.
     */
    public synchronized void commit() throws IOException {
        checkOpen();
        if (journal.isEmpty())
            return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        for (Object[] rec : journal)
            writeRecord(out, crc, ((Byte) rec[0]).byteValue(), (char[]) rec[1]);
        writeCommit(out, crc, journal.size());
        out.flush();
        ByteBuffer b = ByteBuffer.wrap(bytes.toByteArray());
        long start = channel.position();
        long end = start;
        try {
            while (b.hasRemaining())
                end += channel.write(b, end);
            channel.force(false);
        } catch (IOException e) {
            try {
                channel.truncate(start);
            } catch (IOException ignored) {
                // the next commit writes from start again
            }
            throw e;
        }
        channel.position(end);
        journal.clear();
    }

    /**
     * Undoes the changes made since the last commit.
     */
    public synchronized void rollBack() throws IOException {
        checkOpen();
        for (int i = journal.size() - 1; i >= 0; i--) {
            Object[] rec = journal.get(i);
            apply(((Byte) rec[0]).byteValue() == OP_INSERT ? OP_DELETE : OP_INSERT, (char[]) rec[1]);
        }
        journal.clear();
    }

    /**
     * @return true when there are changes since the last commit
     */
    public synchronized boolean isDirty() {
        return !journal.isEmpty();
    }

    /**
     * Closes the file; changes not committed are lost.
     */
    public synchronized void close() throws IOException {
        if (closed)
            return;
        rollBack();
        try {
            if (writeable)
                compactIfLarge();
        } finally {
            closed = true;
            channel.close();
            raf.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void flush() throws IOException {
        checkOpen();
        if (writeable)
            channel.force(false);
    }

    /**
     * An estimate of the memory the items take.
     */
    public long getMemoryUsageBytes() {
        return liveLength + 48L * items.size();
    }

    // ------------------------------------------------------------------ items

    public synchronized void insert(_Cu cu) throws IOException {
        checkWriteable();
        if (cu.length() == 0)
            return;
        char[] key = cu.toKey();
        if (items.add(key)) {
            liveLength += 3 + 2L * key.length;
            journal.add(new Object[] {Byte.valueOf(OP_INSERT), key});
        }
    }

    public synchronized void delete(_Cu cu) throws IOException {
        checkWriteable();
        char[] key = cu.toKey();
        if (items.remove(key)) {
            liveLength -= 3 + 2L * key.length;
            journal.add(new Object[] {Byte.valueOf(OP_DELETE), key});
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        checkOpen();
        return items.contains(cu.toKey());
    }

    /**
     * Moves {@code cu} to the nearest item after it (forwards) or before it
     * (backwards), or to an item equal to it when {@code acceptEqual}. The item
     * must keep the first {@code protectedLength} chars of {@code cu}.
     *
     * @return the number of leading chars the item has in common with the old
     *         {@code cu}, or -1 when there is no such item ({@code cu} is then
     *         unchanged)
     */
    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        checkOpen();
        char[] key = cu.toKey();
        char[] found = forwards
                ? (acceptEqual ? items.ceiling(key) : items.higher(key))
                : (acceptEqual ? items.floor(key) : items.lower(key));
        return moveTo(cu, key, found, protectedLength);
    }

    /**
     * Loads {@code found} into {@code cu} when it keeps the protected prefix of
     * {@code key}.
     */
    static int moveTo(_Cu cu, char[] key, char[] found, int protectedLength) {
        if (found == null)
            return -1;
        int n = Math.min(key.length, found.length);
        int r = 0;
        while (r < n && key[r] == found[r])
            r++;
        if (r < protectedLength)
            return -1;
        cu.setKey(found);
        return r;
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        checkOpen();
        char[] low = lowerBound.toKey();
        char[] high = upperBound.toKey();
        if (KEY_ORDER.compare(low, high) > 0)
            return 0;
        return items.subSet(low, true, high, true).size();
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return getMaxDiff(lowerBound, upperBound);
    }

    public int getMaxItemLength() {
        return _Cu.MAX_LENGTH;
    }

    public String toString() {
        return "n9vw1pIDB[" + file + "]";
    }
}
