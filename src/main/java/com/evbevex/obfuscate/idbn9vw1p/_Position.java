package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Pairs a list with an offset; every accessor delegates to that list at the current offset.
 */
class _Position
{

  _CellList list;      // Cell list I am in
  int offset;    // offset of item

  _Position()
  {
  }

  /**
   * Wrap the referenced object.
   */

  _Position(_CellList cl, int coff)
  {
    list = cl;
    offset = coff;
  }

  /**
   * Change the value of this Position to point to cl,coff.
   */
  void set(_CellList cl, int coff)
  {
    list = cl;
    offset = coff;
  }

  /**
   * offset = list.next( offset) ;
   */

  void advance()
  {
    // advance and retreat only change offset; list is never reassigned.
    offset = list.next(offset);
  }

  void retreat()
  {
    offset = list.previous(offset);
  }


  //  These are all syntactic sugar for operations on the referenced list
  //
  int getHeader()
  {
    return list.getHeader(offset);
  }

  void setValue(int val)
  {
    list.setValue(offset, val);
  }

  long readLong()
  {
    return list.readLong(offset);
  }

  void load(_Cu n)
  {
    list.load(n, offset);
  }


  int compare(_Cu n)
  {
    return list.compare(n, offset);
  }

  boolean isEnd()
  {
    return list.isEnd(offset);
  }

  void store(_Cu n)
  {
    list.store(n, offset);
  }


  int getSize()
  {
    return list.getSize(offset);
  }

  boolean isBegin()
  {
    return list.isBegin(offset);
  }

  public String toString()
  {
    // After the no-argument constructor, list is still null; every other method would then throw
    // NullPointerException.
    if (list == null)
      return "[ cl==null off=" + offset + "]";
    return "[#" + list.getNumber() + " end=" + list.getEnd() + " off=" + offset + "]";
  }

}
