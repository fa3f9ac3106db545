package com.atlassian.crucible.spi;

import org.springframework.transaction.TransactionStatus;

/**
 * Work run by a {@link com.atlassian.fisheye.spi.TxTemplate} inside a transaction.
 */
public interface TxCallback<T> {
    T doInTransaction(TransactionStatus status) throws Exception;
}
