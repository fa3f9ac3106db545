package com.evbevex.obfuscate.idbn9vw1p;

import java.util.Vector;

/**
 * Manages a list of blocks for free and cell lists.
 *
 */
class _BlockList
{
  /**
   * The list of blocks, sorted by file offset.
   */
  Vector blocks = new Vector();

  static class Block
  {
    /**
     * The offset of this block.
     */
    long fileOffset;

    /**
     * The size of this block.
     * Does NOT include the header or trailer ints.
     */
    int length;

    /**
     * true if this block is allocated (i.e. on the Cell list) false otherwise ( free list).
     */
    boolean allocated;

    Block(long fo, int l, boolean a)
    {
      fileOffset = fo;
      length = l;
      allocated = a;
    }
  }

  /**
   * Allocates the specified block.
   * If the block is already allocated then warnings are generated.
   * <p/>
   * Returns the index of the block.
   */
  int allocate(long fileOffset, int length, boolean allocate)
  {
    // A hit gives a non-negative index; a miss gives -(insertion point) - 1.
    int index = findIndex(fileOffset);
    if (index >= 0)
    {
      // Block already in table
      Block b = (Block) blocks.elementAt(index);
      // A block set to the state it already has is only logged, not rejected. A length mismatch is
      // also only logged, and the stored length is kept.
      if (allocate == b.allocated)
        log("allocation conflict at: " + fileOffset);
      b.allocated = allocate;
      if (b.length != length)
        log("length conflict at: " + fileOffset + " b.length=" + b.length + " length=" + length);
      return index;
    }
    else
    {
      // compute insertion point to keep list sorted;
      index = -index - 1;
      // Block wasn't in table, insert it
      Block b = new Block(fileOffset, length, allocate);
      // Example: a miss returning -3 decodes to insertion point 2, which keeps blocks sorted by
      // fileOffset.
      blocks.insertElementAt(b, index);
      return index;
    }
  }

  /**
   * Attempts to add a new block to the free list.
   * Returns false if a block at this offset is already in the list.
   */
  boolean addFreeBlock(long fileOffset, int length)
  {
    int i = findIndex(fileOffset);
    if (i >= 0)
    {
      // Any existing offset is refused, whatever its allocated state, so this path never reaches
      // the conflict branch of allocate.
      log("Double allocation of free list block: fileOff=" + fileOffset + " length=" + length + " allocated=" + getBlock(i).allocated);
      return false;
    }
    else
    {
      // Block wasn't in table, insert it
      allocate(fileOffset, length, false);
      return true;
    }
  }

  /**
   * Attempts to add a new block to the Cell list.
   * Returns false if a block at this offset is already in the list.
   */
  boolean addCellBlock(long fileOffset, int length)
  {
    int i = findIndex(fileOffset);
    if (i >= 0)
    {
      log("Double allocation of Cell block: fileOff=" + fileOffset + " length=" + length + " allocated=" + getBlock(i).allocated);
      return false;
    }
    else
    {
      // Block wasn't in table, insert it
      allocate(fileOffset, length, true);
      return true;
    }
  }

  Block getBlock(int i)
  {
    return (Block) blocks.elementAt(i);
  }

  /**
   * Finds the index of the block with the specified offset
   */
  int findIndex(long fileOffset)
  {
    int plow = 0;
    int phigh = blocks.size() - 1;

    while (plow <= phigh)
    {
      // Midpoint of the inclusive range [plow, phigh].
      int pmid = (plow + phigh) >> 1;


      long b = getBlock(pmid).fileOffset;

      if (b < fileOffset)
        plow = pmid + 1;
      else if (b > fileOffset)
        phigh = pmid - 1;
      else
        return pmid;     // We had a match!
    }

    // not found: -(insertion point) - 1
    return -(plow + 1);
  }

  /**
   * Checks that all blocks are contiguous.
   */
  boolean checkAdjacency()
  {
    // An empty or single-block list counts as adjacent. The first gap is logged and ends the
    // check.
    for (int i = 0; i < blocks.size(); i++)
    {
      Block b = getBlock(i);
      if (i > 0)
      {
        Block last = getBlock(i - 1);
        // previous block plus its header and trailer ints
        long expectedFileOff = last.fileOffset + last.length + 4L + 4L;
        // Example: a block at offset 100 with length 20 must be followed by one at 128, after its
        // two 4-byte header and trailer ints.
        if (b.fileOffset != expectedFileOff)
        {
          log
              (
                  "blocks not adjacent: i=" + i +
                      " b.fileOff=" + b.fileOffset +
                      " expectedFileOff=" + expectedFileOff +
                      " b.length=" + b.length
              );
          return false;
        }
      }
    }

    return true;
  }

  private static void log(Object o)
  {
    // Diagnostics go to standard output; nothing is thrown.
    System.out.println(o);
  }
}
