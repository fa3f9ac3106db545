/*
 * Operations a transaction controller offers: begin, commit or roll back, query status, and
 * suspend or resume the current transaction.
 */
package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Transaction control operations.
 */
public interface _TransactionManager
{

  void commit();

  void commit(boolean onePhase);

  void begin();

  int getStatus();


  _Transaction getTransaction();

  void rollback();

  void setRollbackOnly() throws IllegalStateException;


  void setTransactionTimeout(int seconds);


  _Transaction suspend();

  void resume(_Transaction tran);
}
