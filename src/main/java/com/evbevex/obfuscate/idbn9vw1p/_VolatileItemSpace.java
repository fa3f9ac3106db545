package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * An in-memory ItemSpace kept in a _CellTree.
 * Used to track the locks held by a transactional item space.
 *
 */
public class _VolatileItemSpace extends _ItemSpace
{
  _CellStore store;
  _CellTree tree;
  boolean hasEndMarker;

  /**
   * The \1\0 end marker alone never clears this flag; it is tracked in hasEndMarker instead.
   */
  private boolean empty;

  public _VolatileItemSpace()
  {
    empty = true;
    store = new _CellStore();
    tree = new _CellTree(store, null, 0);
  }

  boolean isEmpty()
  {
    return empty;
  }

  /**
   * Moves n to a matching item, scanning forwards or backwards
   * depending on the value of andGreater.
   * Returns -1 if nothing is found.
   *
   * @param n
   * @param transactionMark
   * @param acceptEqual
   * @param andGreater      Scan forwards if true, backwards otherwise
   * @param andLess
   * @return
   */
  public synchronized int move(_Cu n, int transactionMark, boolean acceptEqual, boolean andGreater, boolean andLess)
  {
    // An empty space finds nothing, even when the end marker is set.
    if (empty)
      return -1;

    // \1\0 is treated as a virtual end marker rather than a stored item
    final char[] ncontents = n.contents;
    boolean isSentinel = (ncontents[0] == 1 && ncontents[1] == 0);
    _Position pos = new _Position();
    if (andGreater)
    {
      // A key starting with \0 sorts before every stored item, so moving forwards from it means
      // starting from the first item.
      if (ncontents[0] == '\0')
      {
        // < 0: go to the first effective position
        // (i.e. the same as seeking with lower bound inclusive)
        if (hasEndMarker)
        {
          // With the end marker set, the tree is not consulted at all.
          n.append(0L);
          return 0;
        }
        _Cu ic = _Cu.alloc();
        try
        {
          ic.append('\0');
          int r = tree.moveForwards(ic, transactionMark, tree.root, pos, true);
          if (r == -1)
            return -1;
          // else
          n.copyFrom(ic);
          return 0;
        }
        finally
        {
          ic.dispose();
        }
      }
      else if (isSentinel)
      {
        // \1\0 as an end marker rather than start marker
        if (acceptEqual && hasEndMarker)
        {
          // release \1\0 as a virtual item
          return 1;
        }
        // Without acceptEqual and an end marker, the sentinel is looked up in the tree like any
        // other key.
        return tree.moveForwards(n, transactionMark, tree.root, pos, true);
      }
      else
      // normal move with bounds, delegate to the tree
        return tree.moveForwards(n, transactionMark, tree.root, pos, !acceptEqual);
    }
    else
    {
      // searching backwards for lower values (move to previous)
      if (ncontents[0] == 0)
        // < 0: this check is needed because x < 0 cannot be found with the code below
        return -1;
      else if (isSentinel)
      // \1\0 as an end marker rather than start marker (backwards)
      {
        if (acceptEqual && hasEndMarker)
        {
          return 1;
        }
        return -1;
      }
      // else
      if (!tree.seek(n, tree.root, pos, acceptEqual))
        fail("vis: no 0 sentinel");
      // A false result from the tree lookup above is an internal error and throws, not a not-found
      // result. The step back makes the item before the found position the candidate.
      pos.retreat();
      // read the item at pos to return its content in n
      _Cu ic = _Cu.alloc();
      try
      {
        pos.load(ic);
        final char[] icContents = ic.contents;
        if (icContents[0] == 1 && icContents[1] == 0)
        // just got \1\0, return
        {
          // Backwards, the end marker is accepted only when transactionMark is 0; any other mark
          // gives -1.
          if (hasEndMarker && transactionMark == 0)
          {
            _Cu.copyKey(ncontents, icContents);
            return 0;
          }
          return -1;
        }
        else
        {
          // A result below transactionMark rejects the candidate with -1.
          int r = _Cu.commonLength(ncontents, icContents);
          if (r < transactionMark)
            return -1;
          // else
          _Cu.copyKey(ncontents, icContents);
          return r;
        }
      }
      finally
      {
        ic.dispose();
      }
    }
  }

  /**
   * Inserts the specified Cu into the ItemSpace.
   *
   * @param toInsert _Cu to Insert
   */
  public synchronized void insert(_Cu toInsert)
  {
    // Keys starting with \0 are never stored, so inserting one is a no-op.
    if (toInsert.contents[0] == 0)
      return;
    // The end marker is kept as a flag, not in the tree, so inserting it leaves empty true.
    if (toInsert.contents[0] == 1 && toInsert.contents[1] == 0)
      hasEndMarker = true;
    else
    {
      empty = false;
      tree.insert(toInsert, null);
    }
  }

  /**
   * Writes raw item data into the tree.
   *
   * @param cls
   * @param offset
   * @param length
   */
  public synchronized void writeItems(byte[] cls, int offset, int length)
  {
    // Marks the space non-empty even when length is 0.
    empty = false;
    tree.insertItems(cls, offset, length);
  }

  /**
   * Removes the item specified by Cu.
   */
  public synchronized void delete(_Cu toDelete)
  {
    // \0 keys are ignored, matching insert. Deleting the last stored item does not set empty back
    // to true; only clear() does.
    if (toDelete.contents[0] == 0)
    {
    }
    else if (toDelete.contents[0] == 1 && toDelete.contents[1] == 0)
      hasEndMarker = false;
    else
      tree.delete(toDelete);
  }

  /**
   * Returns Integer.MAX_VALUE.
   */
  public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException
  {
    // Both bounds are ignored; these are the widest answers possible.
    return (long) Integer.MAX_VALUE;
  }

  /**
   * Returns 0.
   */
  public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException
  {
    return (long) 0;
  }

  /**
   * Returns the maximum item length.
   */
  public int getMaxItemLength()
  {
    return _Cu.MAX_LENGTH;
  }

  public synchronized _ItemSpace clear()
  {
    // hasEndMarker is left as it is.
    tree.clear(false);
    empty = true;

    return this;
  }


  public synchronized _ItemSpace deleteSubspace(Object subspaceID) throws IOException
  {
    // A null or zero-length key means the whole space, so the space is cleared.
    if (subspaceID == null ||
        (subspaceID instanceof _Cu && ((_Cu) subspaceID).length() == 0))
    {
      clear();
    }
    else
    {
      super.deleteSubspace(subspaceID);
    }

    return this;
  }

  public synchronized boolean exists(_Cu n) throws IOException
  {
    if (empty) return false;

    _Position p = new _Position();
    return tree.contains(n, p);
  }


  private static void fail(String s)
  {
    throw new RuntimeException("mtvis: " + s + " " + "3.0.21 2013.08.04_07.20 Deployment edition");
  }

}
