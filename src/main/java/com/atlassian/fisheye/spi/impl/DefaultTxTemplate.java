/*
 * Runs callbacks inside a helper-driven Hibernate transaction using Spring's TransactionStatus
 * callback style, and forwards every effective-principal call to the injected
 * EffectiveUserProvider. Both execute and executeReadOnly go through the private execute, which
 * opens a transaction, optionally marks the session read-only, runs the callback, commits unless
 * rollback was requested, then rolls back whatever is left uncommitted. The principal methods are
 * plain delegation; the provider is the only state this class holds.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;

@Component("txTemplate")
@AvailableToPlugins
public class DefaultTxTemplate implements TxTemplate {
    private final EffectiveUserProvider effectiveUserProvider;

    /**
     * Minimal status handed to callbacks: the rollback flag is its only live state, set by the
     * callback or by the exception path and read by the finally block. Savepoint methods and flush
     * do nothing, and it always reports a new, uncompleted transaction.
     */
    private static class TxStatus implements TransactionStatus {
        private boolean rollback = false;

        public boolean isNewTransaction() {
            return true;
        }

        public boolean hasSavepoint() {
            return false;
        }

        public void setRollbackOnly() {
            this.rollback = true;
        }

        public boolean isRollbackOnly() {
            return this.rollback;
        }

        public boolean isCompleted() {
            return false;
        }

        public Object createSavepoint() throws TransactionException {
            return null;
        }

        public void rollbackToSavepoint(Object savepoint) throws TransactionException {
        }

        public void releaseSavepoint(Object savepoint) throws TransactionException {
        }

        public void flush() {
        }
    }

    @Autowired
    public DefaultTxTemplate(EffectiveUserProvider effectiveUserManager) {
        this.effectiveUserProvider = effectiveUserManager;
    }

    public void pushEffectivePrincipal(Principal userLogin, User cuser) {
        effectiveUserProvider.pushEffectivePrincipal(userLogin, cuser);
    }

    public void popEffectivePrincipal() {
        effectiveUserProvider.popEffectivePrincipal();
    }

    public void setEffectivePrincipal(Principal userLogin, User cuser) {
        effectiveUserProvider.setEffectivePrincipal(userLogin, cuser);
    }

    public Principal getEffectivePrincipal() {
        return effectiveUserProvider.getEffectivePrincipal();
    }

    public UserLogin getEffectiveUserLogin() {
        return effectiveUserProvider.getEffectiveUserLogin();
    }

    public boolean isAdmin() {
        return effectiveUserProvider.isAdmin();
    }

    public User getEffectiveCrucibleUser() {
        return effectiveUserProvider.getEffectiveUser();
    }

    public <T> T executeReadOnly(TxCallback<T> callback) {
        return execute(callback, true);
    }

    public <T> T execute(TxCallback<T> callback) {
        return execute(callback, false);
    }

    private <T> T execute(TxCallback<T> callback, boolean readOnly) {
        TxHelper txHelper = new TxHelper();
        // A fresh status per call keeps one transaction's rollback request from affecting the
        // next.
        TransactionStatus status = new TxStatus();

        try {
            txHelper.beginTx();
            // Marked after beginTx, once this call's transaction is open.
            if (readOnly)
                HibernateUtil.markSessionReadOnly();

            return callback.doInTransaction(status);
        } catch (Exception e) {
            // Setting the flag here makes the finally block skip the commit; checked exceptions
            // are wrapped so the method needs no throws clause.
            status.setRollbackOnly();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }  else {
                throw new RuntimeException(e);
            }
        } finally {
            // A callback can also call setRollbackOnly without throwing, discarding its work while
            // still returning a value.
            if (!status.isRollbackOnly()) {
                txHelper.commitTx();
            }
            // Called on every path, including right after a commit, so the helper itself must tell
            // whether a commit happened.
            txHelper.rollbackTxIfNotCommitted();
        }
    }
}
