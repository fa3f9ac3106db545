/*
 * Builds the permission scheme service from dynamic-proxy collaborators, and checks that granting
 * an action the service does not know to a user in a scheme throws NotFoundException.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.NamedPrincipalAssociationData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.user.UserManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class DefaultPermissionSchemeServiceTest {

    /** Runs transaction callbacks in place; every other call does nothing and returns null. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Any method named execute is treated as a transaction run: its first argument is
                // cast to TxCallback and run at once with a null TransactionStatus.
                if (method.getName().equals("execute")) {
                    return ((TxCallback<?>) args[0]).doInTransaction(null);
                }
                // Methods returning primitive boolean get FALSE, because a proxy throws
                // NullPointerException when its handler returns null for a primitive result; every
                // other method gets null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    @Test(expected = NotFoundException.class)
    public void grantingAnUnknownActionIsRejected() {
        DefaultPermissionSchemeService service = new DefaultPermissionSchemeService(fake(PermissionManager.class),
                fake(UserManager.class), fake(ReviewManager.class), fake(EffectiveUserProvider.class), fake(TxTemplate.class));
        NamedPrincipalAssociationData grant = new NamedPrincipalAssociationData();
        grant.setName("alice");
        // The action name is not one the service knows. The grant to the scheme named default must
        // therefore end in NotFoundException, even though every collaborator answers only null or
        // false.
        grant.setAction("action:flyReview");
        service.addPermissionSchemeUser("default", grant);
    }
}
