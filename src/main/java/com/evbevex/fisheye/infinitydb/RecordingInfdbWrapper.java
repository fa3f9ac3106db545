/*
 * Records each database operation to a temporary log file and then passes the call on to the
 * superclass. Each log line carries the nanoseconds elapsed since construction, the thread name
 * and the operation text. Calls that take a _Cu first dump its chars through recordCursor and
 * flush. Lines starting with "//" record only the operation name, not its arguments.
 * writeOperationLog closes the file, and after it runs, operations still reach the superclass but
 * nothing more reaches the file.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.io.NullOutputStream;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._n9vw1pIDB;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Wrapper that records every InfinityDB operation to a temporary log file.
 */
public class RecordingInfdbWrapper extends InfinityDbWrapper {

  /**
   * Temporary file holding the log; this class never deletes it.
   */
  private File outfile;
  /**
   * Not final because writeOperationLog swaps in a writer over a NullOutputStream.
   */
  private PrintWriter out;
  /**
   * Reference point for the first field of each line; an operation 1.5 ms after construction is
   * logged as 1500000.
   */
  private final long timebase;


  /**
   * dbPath is used only in the log message; a failure to create or open the file surfaces as a
   * RuntimeException, so no instance is built.
   */
  public RecordingInfdbWrapper(String dbPath, _n9vw1pIDB delegate) {
    super(delegate);

    try {
      outfile = File.createTempFile("InfdbRegression", "Test.dat");
      Logs.APP_LOG.info("Logging Infinity operations for " + dbPath + " to " + outfile.getAbsolutePath());
      out = new PrintWriter(new FileWriter(outfile));
      timebase = System.nanoTime();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * On a wrapper that is not dirty, rollback neither records anything nor reaches the superclass.
   */
  @Override
  public void rollback() throws IOException {
    if (isDirty()) {
      println("rollback");
      super.rollback();
    }
  }

  /**
   * Flushing before super.commit puts everything up to the commit on disk even if the commit
   * throws.
   */
  @Override
  public void commit() throws IOException {
    println("commit");
    out.flush();
    super.commit();
  }

  /**
   * Closes the file, then points out at a discarding stream so later println calls write nowhere
   * instead of to the closed file; called from close and from a failing update.
   */
  public void writeOperationLog() {
    out.close();  // dont use the underlying writer, force the NullOutputStream here
    out = new PrintWriter(new NullOutputStream());
    Logs.APP_LOG.info("Written operation log: " + outfile);
  }

  private void recordCursor(_Cu cu) {
    recordIndexedCursor(cu, 0);
  }

  /**
   * Copies every char of the _Cu, so the logged contents are its full length. Index 0 is written
   * as "cursor" and index 1 as "cursor1"; the chars 'A','B' give "cursor 65,66; (...)". The flush
   * puts the state before the operation on disk even if the operation then fails.
   */
  private void recordIndexedCursor(_Cu cu, int index) {
    char[] contents = new char[cu.length()];
    cu.getDirect(0, contents, 0, cu.length());
    String command = index == 0 ? "cursor" : "cursor" + index;
    println(command + " " + charArrayToStr(contents) + "; (" + cu + ")");
    out.flush();
  }

  /**
   * Joins the decimal code of each char with commas and no trailing comma; {'a','b'} gives "97,98"
   * and an empty array gives "".
   */
  private String charArrayToStr(char[] chars) {
    StringBuilder b = new StringBuilder(chars.length);
    String sep = "";
    for (char c : chars) {
      b.append(sep).append((int) c);
      sep = ",";
    }
    return b.toString();
  }

  /**
   * Synchronized so lines written by concurrent threads do not interleave within the file.
   */
  private synchronized void println(String s) {
    out.println((System.nanoTime() - timebase) + " " + Thread.currentThread().getName() + " " + s);
  }


  /**
   * Both next overloads log the _Cu again after the call together with the result, so the log
   * shows the position they reached.
   */
  public boolean next(_Cu cu, int prefixLength) throws IOException {
    recordCursor(cu);
    boolean next = super.next(cu, prefixLength);
    println("next " + prefixLength + " = " + next + "; cu = " + cu);
    return next;
  }

  public boolean next(_Cu cu) throws IOException {
    recordCursor(cu);
    boolean next = super.next(cu);
    println("next = " + next + "; cu = " + cu);
    return next;
  }

  /**
   * first, previous, last, exists, move and insert write their line before delegating, so neither
   * the result nor the _Cu after the call appears in the log.
   */
  public boolean first(_Cu cu, int prefixLength) throws IOException {
    recordCursor(cu);
    println("first " + prefixLength + "; cu = " + cu);
    return super.first(cu, prefixLength);
  }

  public boolean first(_Cu cu) throws IOException {
    recordCursor(cu);
    println("first; cu = " + cu);
    return super.first(cu);
  }

  public boolean previous(_Cu cu, int prefixLength) throws IOException {
    recordCursor(cu);
    println("previous " + prefixLength + "; cu = " + cu);
    return super.previous(cu, prefixLength);
  }

  public boolean previous(_Cu cu) throws IOException {
    recordCursor(cu);
    println("previous; cu = " + cu);
    return super.previous(cu);
  }

  public boolean last(_Cu cu, int prefixLength) throws IOException {
    recordCursor(cu);
    println("last " + prefixLength + "; cu = " + cu);
    return super.last(cu, prefixLength);
  }

  public boolean last(_Cu cu) throws IOException {
    recordCursor(cu);
    println("last; cu = " + cu);
    return super.last(cu);
  }

  public boolean exists(_Cu cu) throws IOException {
    recordCursor(cu);
    println("exists; cu = " + cu);
    return super.exists(cu);
  }

  public int move(_Cu cu, int i, boolean b, boolean b2, boolean b3) throws IOException {
    recordCursor(cu);
    println("move " + i + "," + b + "," + b2 + "," + b3 + "; cu = " + cu);
    return super.move(cu, i, b, b2, b3);
  }

  public void insert(_Cu cu) throws IOException {
    recordCursor(cu);
    println("insert; cu = " + cu);
    super.insert(cu);
  }

  public void insert(Object o) throws IOException {
    println("// insert(Object) !");
    super.insert(o);
  }

  public void delete(_Cu cu) throws IOException {
    recordCursor(cu);
    println("delete; cu = " + cu);
    super.delete(cu);
  }

  public void delete(Object o) throws IOException {
    println("// delete(Object) !");
    super.delete(o);
  }

  /**
   * Any Throwable from the superclass first closes the log, then reaches the caller wrapped in a
   * RuntimeException, even a plain IOException. Later operations record nothing.
   */
  public void update(_Cu cu, int i) throws IOException {
    recordCursor(cu);
    println("update " + i + "; cu = " + cu);
    try {
      super.update(cu, i);
    } catch (Throwable t) {
      writeOperationLog();
      throw new RuntimeException(t);
    }
  }

  public long getMaxDiff(_Cu cu, _Cu cu1) throws IOException {
    println("// getMaxDiff !");
    return super.getMaxDiff(cu, cu1);
  }

  public long getMinDiff(_Cu cu, _Cu cu1) throws IOException {
    println("// getMinDiff !");
    return super.getMinDiff(cu, cu1);
  }

  public int getMaxItemLength() {
    println("getMaxItemLength");
    return super.getMaxItemLength();
  }

  /**
   * The finally block closes the log even when super.close throws.
   */
  public void close() throws IOException {
    println("close");
    try {
      super.close();
    } finally {
      writeOperationLog();
    }
  }

  public boolean isClosed() {
    println("isClosed");
    return super.isClosed();
  }

  public void dispose() {
    println("dispose");
    super.dispose();
  }

  public boolean isWriteable() {
    println("isWriteable");
    return super.isWriteable();
  }

  public _ItemSpace clear() throws IOException {
    println("clear");
    return super.clear();
  }

  public _ItemSpace copyFrom(_ItemSpace itemSpace) throws IOException {
    println("// copyFrom !");
    return super.copyFrom(itemSpace);
  }

  public _ItemSpace copyFrom(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    // Both Object arguments are cast to _Cu before delegating, so any other type throws
    // ClassCastException. The second one is recorded as "cursor1".
    recordCursor((_Cu) o);
    recordIndexedCursor((_Cu) o1, 1);
    println("copyFrom ; cu1 = " + o + ", cu2 = " + o1);
    return super.copyFrom(o, itemSpace, o1);
  }

  /**
   * Does not delegate. It builds a _Cu from o and deletes that item, then steps with next within
   * its prefix length and deletes each item found. Each step goes through this class's delete and
   * next, so every removal is recorded. Returns this wrapper.
   */
  public _ItemSpace deleteSubspace(Object o) throws IOException {
    _Cu cu = _Cu.alloc().append(o);
    int pl = cu.length();
    try {
      delete(cu);
      while (next(cu, pl)) {
        delete(cu);
      }
    } finally {
      cu.dispose();
    }
    return this;
  }

  public _ItemSpace deleteSubspace(Object o, boolean b) throws IOException {
    println("// deleteSubspace b!");
    return super.deleteSubspace(o, b);
  }

  public _ItemSpace intersectInto(_ItemSpace itemSpace) throws IOException {
    println("// intersectInto !");
    return super.intersectInto(itemSpace);
  }

  public _ItemSpace intersect(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// intersect !");
    return super.intersect(o, itemSpace, o1);
  }

  public _ItemSpace intersectInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// intersectInto !");
    return super.intersectInto(o, itemSpace, o1);
  }

  public _ItemSpace difference(_ItemSpace itemSpace) throws IOException {
    println("// difference !");
    return super.difference(itemSpace);
  }

  public _ItemSpace differenceInto(_ItemSpace itemSpace) throws IOException {
    println("// differenceInto !");
    return super.differenceInto(itemSpace);
  }

  public _ItemSpace differenceInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// differenceInto !");
    return super.differenceInto(o, itemSpace, o1);
  }

  public _ItemSpace difference(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// difference !");
    return super.difference(o, itemSpace, o1);
  }

  public _ItemSpace union(_ItemSpace itemSpace) throws IOException {
    println("// union !");
    return super.union(itemSpace);
  }

  public _ItemSpace unionInto(_ItemSpace itemSpace) throws IOException {
    println("// unionInto !");
    return super.unionInto(itemSpace);
  }

  public _ItemSpace union(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// union !");
    return super.union(o, itemSpace, o1);
  }

  public _ItemSpace unionInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
    println("// unionInto !");
    return super.unionInto(o, itemSpace, o1);
  }

  public int nextItems(_Cu cu, int i, byte[] bytes, int i1, int i2) throws IOException {
    println("// nextItems !");
    return super.nextItems(cu, i, bytes, i1, i2);
  }

  /**
   * The log is flushed before super.flush, so its contents are on disk up to this point.
   */
  public void flush() throws IOException {
    println("flush");
    out.flush();
    super.flush();
  }

  public long getMemoryUsageBytes() {
    println("//getMemoryUsageBytes !");
    return super.getMemoryUsageBytes();
  }

  public void writeItems(byte[] bytes, int i, int i1) throws IOException {
    println("//writeItems !");
    super.writeItems(bytes, i, i1);
  }
}
