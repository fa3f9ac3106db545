package com.atlassian.fisheye.spi;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;

/**
 * Runs callbacks in transactions and keeps the stack of effective principals they run as.
 */
public interface TxTemplate {
    void pushEffectivePrincipal(Principal userLogin, User cuser);

    void popEffectivePrincipal();

    void setEffectivePrincipal(Principal userLogin, User cuser);

    Principal getEffectivePrincipal();

    UserLogin getEffectiveUserLogin();

    boolean isAdmin();

    User getEffectiveCrucibleUser();

    <T> T executeReadOnly(TxCallback<T> callback);

    <T> T execute(TxCallback<T> callback);
}
