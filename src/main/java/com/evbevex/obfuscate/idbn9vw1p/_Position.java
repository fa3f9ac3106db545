package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Pairs a list with an offset; every accessor delegates to that list at the current offset.
 */
class _Position
{

  _f list;      // Cell list I am in
  int offset;    // offset of item

  _Position()
  {
  }

  /**
   * Wrap the referenced object.
   */

  _Position(_f cl, int coff)
  {
    list = cl;
    offset = coff;
  }

  /**
   * Change the value of this Position to point to cl,coff.
   */
  void set(_f cl, int coff)
  {
    list = cl;
    offset = coff;
  }

  /**
   * offset = list.c( offset) ;
   */

  void advance()
  {
    // advance and retreat only change offset; list is never reassigned.
    offset = list.c(offset);
  }

  void retreat()
  {
    offset = list.d(offset);
  }


  //  These are all syntactic sugar for operations on the referenced list
  //
  int getHeader()
  {
    return list.h(offset);
  }

  void setValue(int val)
  {
    list.b(offset, val);
  }

  long readLong()
  {
    return list.j(offset);
  }

  void load(_Cu n)
  {
    list.c(n, offset);
  }


  int compare(_Cu n)
  {
    return list.b(n, offset);
  }

  boolean isEnd()
  {
    return list.f(offset);
  }

  void store(_Cu n)
  {
    list.a(n, offset);
  }


  int getSize()
  {
    return list.k(offset);
  }

  boolean isBegin()
  {
    return list.g(offset);
  }

  public String toString()
  {
    // After the no-argument constructor, list is still null; every other method would then throw
    // NullPointerException.
    if (list == null)
      return "[ cl==null off=" + offset + "]";
    return "[#" + list.n() + " end=" + list.s() + " off=" + offset + "]";
  }

}
