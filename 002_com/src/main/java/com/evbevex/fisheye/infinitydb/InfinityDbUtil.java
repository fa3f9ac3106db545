/*
 * Static helpers for the database: creating an empty database file on demand, and reading or
 * incrementing a long counter stored under a constants table and a name. Both counter methods
 * build a key of table then name, call db.next with that prefix length, and read the long stored
 * right after the prefix, treating a missing item as 0.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._mbeb4cIDB;

import java.io.File;
import java.io.IOException;

public class InfinityDbUtil {

  public static boolean createIfNeccessary(File dbFile) throws IOException {
    // An existing regular file is left alone and false returned; true means a new file was made.
    if (dbFile.isFile())
      return false;
    File parentDir = dbFile.getParentFile();
    if (parentDir != null) {
      if (!parentDir.exists()) {
        if (!parentDir.mkdirs()) {
          throw new IOException("could not create parent directory " + parentDir + " for db file " + dbFile.getName());
        }
      }

      // Catches a parent path that exists but is not a directory.
      if (!parentDir.isDirectory()) {
        throw new IOException("could not create parent for " + dbFile);
      }
    }

    // Creates the file and closes it at once; callers open it afterwards.
    _mbeb4cIDB db = _mbeb4cIDB.create(dbFile.getAbsolutePath(), false);
    db.close();
    return true;
  }

  public static long incrementLong(_ItemSpace db, _EntityClass constantsTable, String constantName) throws IOException {
    _Cu cu = _Cu.alloc();
    try {
      cu.append(constantsTable).append(constantName);
      int pl = cu.length();
      long val;
      if (db.next(cu, pl)) {
        val = cu.longAt(pl);
      } else {
        val = 0;
      }
      // Truncates the key back to the prefix and appends val + 1, then stores it, returning the
      // old value: a missing counter returns 0 and stores 1, and the next call returns 1 and
      // stores 2.
      cu.setLength(pl).append(val + 1);
      db.update(cu, pl);
      return val;
    } finally {
      // Disposed in finally so the allocation is released even when db throws.
      _Cu.dispose(cu);
    }
  }

  public static long getLong(_ItemSpace db, _EntityClass constantsTable, String constantName) throws IOException {
    _Cu cu = _Cu.alloc();
    try {
      cu.append(constantsTable).append(constantName);
      int pl = cu.length();
      long val;
      if (db.next(cu, pl)) {
        val = cu.longAt(pl);
      } else {
        val = 0;
      }
      return val;
    } finally {
      _Cu.dispose(cu);
    }
  }
}
