/*
 * Writes each database call to a temporary file as one line of text before forwarding it to
 * InfinityDbWrapper, so a run of operations can be read back later. Calls that take a _Cu first
 * write its whole contents as comma-separated character codes, then the operation name with its
 * int or boolean arguments. Calls whose arguments are not written leave a line starting with "//".
 * commit, flush and each _Cu record flush the writer; close or a failing update closes the file
 * and sends later output to a NullOutputStream, so later calls write nothing.
 * deleteSubspace(Object) is replayed as single delete and next calls so each step is recorded.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.io.NullOutputStream;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._mbeb4cIDB;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class RecordingInfdbWrapper extends InfinityDbWrapper {
  /**
   * One temp file per instance; its path is logged at construction and again each time the log is
   * written.
   */
  private File outfile;
  /**
   * Swapped for a writer on a NullOutputStream by writeOperationLog, so it is not null after
   * construction.
   */
  private PrintWriter out;

  public RecordingInfdbWrapper(_mbeb4cIDB delegate) {
    super(delegate);
    try {
      // New file in the system temp directory, named from the prefix InfdbRegression and the
      // suffix Test.dat.
      outfile = File.createTempFile("InfdbRegression", "Test.dat");
      Logs.CONSOLE.info("Logging Infinity operations to " + outfile.getAbsolutePath());
      out = new PrintWriter(new FileWriter(outfile));
    } catch (IOException io) {
      // A failure to create the log is rethrown unchecked, so no instance exists with out unset.
      throw new RuntimeException(io);
    }
  }

  public void rollback() throws IOException {
    // Logged only when the rollback will reach the delegate; isDirty is checked here and again in
    // super.rollback.
    if (isDirty()) {
      out.println("rollback");
      super.rollback();
    }
  }

  public void commit() throws IOException {
    // Flushing at each commit keeps the file complete up to the last commit even if close is never
    // called.
    out.println("commit");
    out.flush();
    super.commit();
  }

  public void writeOperationLog() {
    // Closing writes out the buffered lines; the null stream keeps later calls from writing to a
    // closed writer. It can run twice, after a failed update and then on close, and the second run
    // closes only the null writer.
    out.close();
    out = new PrintWriter(new NullOutputStream());
    Logs.CONSOLE.info("Written operation log: " + outfile);
  }

  private void recordCursor(_Cu cu) {
    // Covers the whole _Cu from index 0, prefix included.
    char[] chs = new char[cu.length()];  // include prefix
    cu.getDirect(0, chs, 0, cu.length());
    out.println("cursor " + charArrayToStr(chs));
    out.flush();
  }

  private String charArrayToStr(char[] chs) {
    // Puts a comma before every code but the first: s is empty for the first char and ","
    // afterwards, so chars with codes 5 and 65 give "5,65".
    StringBuilder b = new StringBuilder(chs.length);
    String s = "";
    for (char c : chs) {
      b.append(s);
      s = ",";
      b.append((int) c);
    }
    return b.toString();
  }


  public boolean next(_Cu _cu, int i) throws IOException {
    // The _Cu is recorded before the call because next writes the found item back into it.
    recordCursor(_cu);
    out.println("next " + i);
    return super.next(_cu, i);
  }

  public boolean next(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("next");
    return super.next(_cu);
  }

  public boolean first(_Cu _cu, int i) throws IOException {
    recordCursor(_cu);
    out.println("first " + i);
    return super.first(_cu, i);
  }

  public boolean first(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("first");
    return super.first(_cu);
  }

  public boolean previous(_Cu _cu, int i) throws IOException {
    recordCursor(_cu);
    out.println("previous " + i);
    return super.previous(_cu, i);
  }

  public boolean previous(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("previous");
    return super.previous(_cu);
  }

  public boolean last(_Cu _cu, int i) throws IOException {
    recordCursor(_cu);
    out.println("last " + i);

    return super.last(_cu, i);
  }

  public boolean last(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("last");

    return super.last(_cu);
  }

  public boolean exists(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("exists");
    return super.exists(_cu);
  }

  public int move(_Cu _cu, int i, boolean b, boolean b1, boolean b2) throws IOException {
    recordCursor(_cu);
    out.println("move " + i + "," + b + "," + b1 + "," + b2);


    return super.move(_cu, i, b, b1, b2);
  }

  public void insert(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("insert");

    super.insert(_cu);
  }

  public void insert(Object o) throws IOException {
    // Object arguments are not written, only a marker line.
    out.println("// insert(Object) !");
    super.insert(o);
  }

  public void delete(_Cu _cu) throws IOException {
    recordCursor(_cu);
    out.println("delete");

    super.delete(_cu);
  }

  public void delete(Object o) throws IOException {
    out.println("// delete(Object) !");
    super.delete(o);
  }

  public void update(_Cu _cu, int i) throws IOException {
    recordCursor(_cu);
    out.println("update " + i);

    // A failure closes the log so the file ends with the update that failed, then rethrows it
    // wrapped in a RuntimeException.
    try {
      super.update(_cu, i);
    } catch (Throwable t) {
      writeOperationLog();
      throw new RuntimeException(t);
    }
  }

  public long getMaxDiff(_Cu _cu, _Cu _cu1) throws IOException {
    out.println("// getMaxDiff !");
    return super.getMaxDiff(_cu, _cu1);
  }

  public long getMinDiff(_Cu _cu, _Cu _cu1) throws IOException {
    out.println("// getMinDiff !");
    return super.getMinDiff(_cu, _cu1);
  }

  public int getMaxItemLength() {
    // Plain state queries are logged as well, so the file shows them in call order.
    out.println("getMaxItemLength");
    return super.getMaxItemLength();
  }

  public void close() throws IOException {
    out.println("close");
    // writeOperationLog runs in finally, so the log is closed even if the delegate's close throws.
    try {
      super.close();
    } finally {
      writeOperationLog();
    }
  }

  public boolean isClosed() {
    out.println("isClosed");
    return super.isClosed();
  }

  public void dispose() {
    out.println("dispose");
    super.dispose();
  }

  public boolean isWriteable() {
    out.println("isWriteable");
    return super.isWriteable();
  }

  public _ItemSpace clear() throws IOException {
    out.println("clear");
    return super.clear();
  }

  public _ItemSpace copyFrom(_ItemSpace _itemSpace) throws IOException {
    out.println("// copyFrom !");
    return super.copyFrom(_itemSpace);
  }

  public _ItemSpace copyFrom(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// copyFrom !");

    return super.copyFrom(o, _itemSpace, o1);
  }

  public _ItemSpace deleteSubspace(Object o) throws IOException {
    // delete the subspace using the normal delete/next calls
    _Cu _cu = _Cu.alloc().append(o);
    int pl = _cu.length();
    try {
      // Deletes the item that equals the bare prefix, then each item next finds under prefix
      // length pl.
      delete(_cu);
      while (next(_cu, pl)) {
        delete(_cu);
      }
    } finally {
      // Released even if a delete or next throws.
      _cu.dispose();
    }
    // Returns this wrapper, while the superclass version returns the delegate's result.
    return this;
  }

  public _ItemSpace deleteSubspace(Object o, boolean b) throws IOException {
    out.println("// deleteSubspace b!");
    return super.deleteSubspace(o, b);
  }

  public _ItemSpace intersectInto(_ItemSpace _itemSpace) throws IOException {
    out.println("// intersectInto !");
    return super.intersectInto(_itemSpace);
  }

  public _ItemSpace intersect(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// intersect !");
    return super.intersect(o, _itemSpace, o1);
  }

  public _ItemSpace intersectInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// intersectInto !");
    return super.intersectInto(o, _itemSpace, o1);
  }

  public _ItemSpace difference(_ItemSpace _itemSpace) throws IOException {
    out.println("// difference !");
    return super.difference(_itemSpace);
  }

  public _ItemSpace differenceInto(_ItemSpace _itemSpace) throws IOException {
    out.println("// differenceInto !");
    return super.differenceInto(_itemSpace);
  }

  public _ItemSpace differenceInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// differenceInto !");
    return super.differenceInto(o, _itemSpace, o1);
  }

  public _ItemSpace difference(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// difference !");
    return super.difference(o, _itemSpace, o1);
  }

  public _ItemSpace union(_ItemSpace _itemSpace) throws IOException {
    out.println("// union !");
    return super.union(_itemSpace);
  }

  public _ItemSpace unionInto(_ItemSpace _itemSpace) throws IOException {
    out.println("// unionInto !");
    return super.unionInto(_itemSpace);
  }

  public _ItemSpace union(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// union !");
    return super.union(o, _itemSpace, o1);
  }

  public _ItemSpace unionInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    out.println("// unionInto !");
    return super.unionInto(o, _itemSpace, o1);
  }

  public int nextItems(_Cu _cu, int i, byte[] bytes, int i1, int i2) throws IOException {
    out.println("// nextItems !");
    return super.nextItems(_cu, i, bytes, i1, i2);
  }

  public void flush() throws IOException {
    out.println("flush");
    // Flushes the log together with the database.
    out.flush();
    super.flush();
  }

  public long getMemoryUsageBytes() {
    out.println("//getMemoryUsageBytes !");

    return super.getMemoryUsageBytes();
  }

  public void writeItems(byte[] bytes, int i, int i1) throws IOException {
    out.println("//writeItems !");
    super.writeItems(bytes, i, i1);
  }
}
