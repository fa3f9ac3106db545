/*
 * Exposes a SortedIntSet as a read-only _ItemSpace whose items are single long components, each
 * naming a set bit. exists and move both require a _Cu holding exactly one long, type code 7 with
 * nothing after it, and read it as an int index into the set. move steps to the next or previous
 * set bit with nextSetBit or prevSetBit and rewrites the _Cu to that index. insert and delete
 * always throw IOException, so this space can only be read.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EmptyItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public class BitSetItemSpace extends _ItemSpace {
  /**
   * Copied once, in the static block, from a fresh _EmptyItemSpace, so getMaxItemLength reports
   * the same limit as that class.
   */
  private static final int maxItemLength;

  static {
    _EmptyItemSpace e = new _EmptyItemSpace();
    maxItemLength = e.getMaxItemLength();
  }

  private final SortedIntSet bs;

  public BitSetItemSpace(SortedIntSet bs) {
    this.bs = bs;
  }

  /**
   * An empty _Cu is reported as absent rather than rejected; any _Cu that is not one long followed
   * by nothing throws IOException.
   */
  public boolean exists(_Cu cu) throws IOException {
    if (cu.length() == 0)
      return false;
    // 7 is the cursor type code of a long component
    if (cu.typeAt(0) != 7)
      throw new IOException("expected a cursor with just a long");
    int pend = cu.skipLong(0);
    if (cu.length() > pend)
      throw new IOException("expected a cursor with just a long");
    int val = (int) cu.longAt(0);
    return bs.get(val);
  }

  /**
   * Returns 0 when it found a position and, outside exists-check mode, wrote it into cu;
   * cu.length() when the current value is itself set and isFirst holds; and -1 when no set bit
   * lies in the chosen direction. A protectedLength equal to the full non-empty length turns on
   * exists-check mode, which leaves the _Cu unchanged; any other non-zero protectedLength throws.
   */
  public int move(_Cu cu, int protectedLength, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException {
    boolean existsCheck = false;
    if (protectedLength == cu.length() && protectedLength > 0) {
      existsCheck = true;
    } else if (protectedLength != 0) {
      throw new IOException("protected length must be zero: " + protectedLength);
    }
    boolean wasEmpty = false;
    int val;
    if (cu.length() == 0) {
      wasEmpty = true;
      // An empty _Cu starts at bit 0 going forwards or at bs.length() going backwards; e.g. with
      // bits {3, 9}, a forward move from empty tests bit 0, finds it clear, and lands on
      // nextSetBit(1) = 3.
      val = isForwards ? 0 : bs.length();
    } else {
      if (cu.typeAt(0) != 7)
        throw new IOException("expected a cursor with just a long");
      int pend = cu.skipLong(0);
      if (cu.length() > pend)
        throw new IOException("expected a cursor with just a long");
      val = (int) cu.longAt(0);
    }
    // The starting value counts only on a first move or when starting from empty; otherwise the
    // search begins one step past it, so repeated forward calls on {3, 9} go to 3, then 9, then
    // return -1.
    if ((isFirst || wasEmpty) && bs.get(val)) {
      if (wasEmpty) {
        if (!existsCheck) {
          cu.setLength(0);
          cu.append(val);
        }
        return 0;
      }
      return cu.length();
    } else {
      int next;
      if (isForwards) {
        next = bs.nextSetBit(val + 1);
      } else {
        next = bs.prevSetBit(val - 1);
      }
      if (next == -1)
        return -1;
      if (!existsCheck) {
        cu.setLength(0);
        cu.append(next);
      }
      return 0;
    }
  }

  /**
   * Both bounds ignore their arguments, so any difference is reported as lying between 0 and
   * bs.length().
   */
  public long getMaxDiff(_Cu cu1, _Cu cu2) throws IOException {
    return bs.length();
  }

  public long getMinDiff(_Cu cu1, _Cu cu2) throws IOException {
    return 0;
  }

  public int getMaxItemLength() {
    return maxItemLength;
  }

  public void insert(_Cu cu) throws IOException {
    throw new IOException("ItemSpace not writable");
  }

  public void delete(_Cu cu) throws IOException {
    throw new IOException("ItemSpace not writable");
  }

}
