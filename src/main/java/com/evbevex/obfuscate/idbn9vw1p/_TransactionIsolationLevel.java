package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Isolation modes:
 * READ_COMMITTED: transactional consistency is guaranteed, but does
 * not guarantee repeat reads.
 * SERIALIZABLE: transactional consistency is guaranteed, and repeat
 * reads are guaranteed.
 *
 */
public class _TransactionIsolationLevel
{
  int level;
  String name;

  private _TransactionIsolationLevel(int level, String name)
  {
    this.level = level;
    this.name = name;
  }

  public int getLevel()
  {
    return level;
  }

  /**
   * The private constructor limits instances to these two, which is why callers compare levels
   * with ==.
   */
  public static _TransactionIsolationLevel READ_COMMITTED = new _TransactionIsolationLevel(2, "READ COMMITTED");
  public static _TransactionIsolationLevel SERIALIZABLE = new _TransactionIsolationLevel(4, "SERIALIZABLE");

  public String toString()
  {
    return name;
  }
}
