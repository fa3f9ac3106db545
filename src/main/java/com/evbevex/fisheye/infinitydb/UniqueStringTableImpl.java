/*
 * Gives each string a sequential long id, stored under tableClass in three attribute regions.
 * CURRENT_ID holds the last id assigned, PRIMARY maps an id to the string written as a character
 * long object, and SECONDARY holds hashcode-then-id items for the reverse lookup. add calls find
 * and, on a miss, getNextID, addToPrimary and addToSecondary, all under ID_LOCK. find follows the
 * SECONDARY items for the string's hash and checks each candidate with get, while visit and both
 * search methods walk ids 1 to getMaxId through get.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._CharacterLongObjectReader;
import com.evbevex.obfuscate.idbn9vw1p._CharacterLongObjectWriter;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table that assigns a unique ID to non-localized Strings.
 */
public final class UniqueStringTableImpl implements UniqueStringTable {
  private static final _Attribute CURRENT_ID = new _Attribute(0L);
  private static final _Attribute PRIMARY = new _Attribute(1L);
  private static final _Attribute SECONDARY = new _Attribute(2L);

  /**
   * Per-instance lock, so it serializes add and getNextID only within this object.
   */
  private final Object ID_LOCK = new Object();

  private final InfinityDbHandle dbh;
  private final _EntityClass tableClass;

  /**
   * Creates table for use with provided Database.
   *
   * @param dbh   provides access to the IDBn
   * @param table table holding unique strings
   */
  public UniqueStringTableImpl(InfinityDbHandle dbh, _EntityClass table) {
    this.dbh = dbh;
    this.tableClass = table;
  }

  /**
   * @see UniqueStringTable#getTableId()
   */
  public _EntityClass getTableId() {
    return tableClass;
  }

  /**
   * @see UniqueStringTable#get(long)
   */
  public String get(long id) throws DbException {
    // Id 0 maps to null without touching the database.
    if (id == NULL_ID)
      return null;

    try {
      _Cu cu = CuPool.alloc();
      try {
        String s;
        cu.append(tableClass).append(PRIMARY).append(id);
        _CharacterLongObjectReader in = new _CharacterLongObjectReader(dbh.get(), cu);
        try {
          int c;
          StringBuilder buf = new StringBuilder();
          // Reads chars until the reader returns -1; all of them form the stored string.
          while (-1 != (c = in.read()))
            buf.append((char) c);
          s = buf.toString();
        }
        finally {
          in.close();
        }
        return s;
      }
      finally {
        CuPool.free(cu);
      }
    }
    catch (IOException e) {
      throw new DbException(e);
    }
  }

  /**
   * @see UniqueStringTable#find(String)
   */
  public long find(String s) throws DbException {
    _ItemSpace db = dbh.get();
    // A null string maps to NULL_ID, so add(null) also returns 0 and stores nothing.
    if (s == null)
      return NULL_ID;

    int hashcode = hashcode(s);

    for (_Cu cu = _Cu.alloc(); ;) {
      try {
        // Every item under this tableClass.SECONDARY.hash prefix names one id whose string has
        // that hash. Because hashes collide, each id is confirmed by comparing its stored string
        // with get.
        cu.append(tableClass).append(SECONDARY).append(hashcode);
        int pkLen = cu.length();
        for (long sid; db.next(cu, pkLen); ) {
          // The id is the long that follows the hash prefix in the item.
          sid = cu.longAt(pkLen);
          if (StringUtil.equal(s, get(sid)))
            return sid;
        }
      }
      catch (IOException e) {
        throw new DbException(e);
      }
      finally {
        cu.dispose();
      }

      return NOT_FOUND_ID;
    }
  }

  /**
   * @see UniqueStringTable#add(String)
   */
  public long add(String s) throws DbException {
    try {
      // find and allocation share one lock, so two add calls in this instance for the same new
      // string cannot both get an id.
      synchronized (ID_LOCK) {
        long id = find(s);
        if (id != NOT_FOUND_ID)
          return id;

        id = getNextID();
        addToPrimary(id, s);
        addToSecondary(id, s);
        return id;
      }
    }
    catch (IOException e) {
      throw new DbException(e);
    }
  }

  public SortedIntSet search(final Pattern pattern) throws DbException {
    return visit(new IdCollector(new Predicate<CharSequence>() {
      // One Matcher is reset for each input; find() means a match anywhere in the string, not the
      // whole string.
      final Matcher matcher = pattern.matcher("");

      public boolean apply(CharSequence input) {
        matcher.reset(input);
        return matcher.find();
      }
    }), 0).results();
  }

  public SortedIntSet search(final AntGlob pattern) throws DbException {
    return visit(new IdCollector(new Predicate<CharSequence>() {
      public boolean apply(CharSequence input) {
        return pattern.matches(input);
      }
    }), 0).results();
  }

  /**
   * Visits ids startId+1 up to getMaxId, with missing strings passed as "". It stops early when
   * the visitor returns false. With startId 0 and max 5, a full walk visits 1..5 and leaves i at
   * 6, the count in the debug message.
   */
  public <V extends Visitor> V visit(V v, int startId) throws DbException {
    final long t0 = System.currentTimeMillis();
    long max = getMaxId();
    int i = startId + 1;
    while (i <= max && v.visit(i, StringUtil.emptyIfNull(get(i)))) {
      ++i;
    }
    if (Logs.APP_LOG.isDebugEnabled()) {
      long t1 = System.currentTimeMillis();
      Logs.APP_LOG.debug("visited UST " + this + " over " + i+ " iterations in " + (t1-t0)+"ms");
    }
    return v;
  }

  /**
   * Return the largest ID number assigned by this Table. IDs start at 1, and
   * every ID between 1 and getMaxId() have been assigned to strings.
   */
  public long getMaxId() throws DbException {
    _Cu cu = _Cu.alloc();
    try {
      try {
        cu.append(tableClass).append(CURRENT_ID);
        int p1 = cu.length();
        long maxId;
        // With no CURRENT_ID item, the table is empty and the maximum is 0.
        if (dbh.get().next(cu, p1)) {
          maxId = cu.longAt(p1);
        } else {
          maxId = 0;
        }
        return maxId;
      }
      catch (IOException e) {
        throw new DbException(e);
      }
    } finally {
      cu.dispose();
    }
  }

  public void clearCaches() {
    // no-op
  }

  public String toString() {
    return getClass().getSimpleName() + "[table=" + tableClass + "]";
  }

  private void addToPrimary(long id, String s) throws IOException, DbException {
    _Cu cu = _Cu.alloc();
    try {
      cu.append(tableClass).append(PRIMARY).append(id);
      _CharacterLongObjectWriter out = new _CharacterLongObjectWriter(dbh.get(), cu);
      try {
        out.write(s);
      } finally {
        out.close();
      }
    } finally {
      cu.dispose();
    }
  }

  private void addToSecondary(long id, String s) throws DbException, IOException {
    int hashcode = hashcode(s);
    _Cu cu = _Cu.alloc();
    try {
      _ItemSpace db = dbh.get();
      cu.append(tableClass).append(SECONDARY);
      cu.append(hashcode).append(id);
      db.insert(cu);
    } finally {
      cu.dispose();
    }
  }

  /**
   * Re-entering ID_LOCK from add is allowed because Java monitors are reentrant.
   */
  private long getNextID() throws DbException, IOException {
    synchronized (ID_LOCK) {
      _Cu cu = _Cu.alloc();
      long nextid;
      try {
        _ItemSpace db = dbh.get();
        cu.append(tableClass).append(CURRENT_ID);
        int p1 = cu.length();
        if (db.next(cu, p1)) {
          nextid = cu.longAt(p1) + 1;
        } else {
          nextid = 1;
        }
        // Truncates back to the prefix and appends the new value, and update replaces the item
        // under that prefix; a stored 7 becomes 8, and an empty table starts at 1.
        cu.setLength(p1);
        cu.append(nextid);
        db.update(cu, p1);
      } finally {
        cu.dispose();
      }
      return nextid;
    }
  }

  /**
   * Same formula as String.hashCode, with int overflow: "ab" gives 31*97+98 = 3105.
   */
  private static int hashcode(String s) {
    int h = 0;
    int len = s.length();
    int i = 0;

    while (i < len) {
      char c = s.charAt(i++);

      h = 31 * h + c;
    }

    return h;
  }
}
