package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Callbacks around the completion of a transaction.
 */
public interface _Synchronization
{
  /**
   * Receives the final transaction status as an int code.
   */
  void afterCompletion(int status);

  void beforeCompletion();
}
