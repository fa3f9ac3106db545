/*
 * Expands a starting set of revision ids along the tag tree. Subclasses supply the starting ids
 * through getInputRevids. asItemSpace can keep those ids (inclusive), add every descendant (after)
 * and add every predecessor (before), collecting all of them into one sorted int set. The three
 * flags are fixed at construction and compared in abstractEquals.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.TagTreeVisitor;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public abstract class AbstractBeforeAfterQuery3 extends Query3 {

  protected final boolean inclusive;
  protected final boolean after;
  protected final boolean before;

  public AbstractBeforeAfterQuery3(boolean inclusive, boolean after, boolean before) {
    this.after = after;
    this.inclusive = inclusive;
    this.before = before;
  }


  protected _ItemSpace asItemSpace(QueryContext context) throws DbException {
    try {
      _ItemSpace revids = getInputRevids(context);
      // With only inclusive set, the input is returned unchanged and no bit set is built. If all
      // three flags are false, the loop below adds nothing and the result is empty.
      if (inclusive && !after && !before) {
        return revids;
      }
      SortedIntSet bs = makeBitSet();
      TagTreeVisitor treeVisitor = new TagTreeVisitor(context.getSource());
      Collector collector = new Collector(bs);
      _Cu cu = _Cu.alloc();
      while (revids.next(cu)) {
        // The revision id is the first long of each entry, narrowed to int for the bit set.
        int revid = (int) cu.longAt(0);
        if (inclusive) {
          bs.set(revid);
        }
        if (after) {
          // Descendants and predecessors go into the same set, so an id reached both ways is
          // stored once.
          treeVisitor.visitDescendents(revid, collector);
        }
        if (before) {
          treeVisitor.visitPredecessors(revid, collector);
        }
      }
      return new BitSetItemSpace(bs);
    } catch (IOException e) {
      // Tag tree I/O failures are rethrown as DbException to match this method's signature.
      throw new DbException(e);
    }
  }

  protected abstract _ItemSpace getInputRevids(QueryContext context) throws DbException;

  /**
   * Serves as both the ancestor visitor and the descendant visitor, and adds every id it is given
   * to the shared set.
   */
  private static class Collector implements TagTreeVisitor.AncestorVisitor, TagTreeVisitor.DescendentVisitor {
    private final SortedIntSet bs;

    public Collector(SortedIntSet bs) {
      this.bs = bs;
    }

    public boolean visitAncestor(int revid, int predecessorid) throws DbException, IOException {
      bs.set(revid);
      // Returns true for every ancestor, so no visited predecessor is filtered out.
      return true;
    }

    public void visitDescendent(int revid) throws DbException, IOException {
      bs.set(revid);
    }
  }


  /**
   * Compares only the three flags; subclasses must also compare their own fields.
   */
  public boolean abstractEquals(AbstractBeforeAfterQuery3 that) {
    if (this == that) return true;
    if (after != that.after) return false;
    if (before != that.before) return false;
    if (inclusive != that.inclusive) return false;
    return true;
  }
}
