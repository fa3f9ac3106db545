/*
 * Lets a plugin run an Operation under another identity by pushing a principal onto
 * EffectiveUserProviderImpl, running the operation, and popping the principal in a finally block.
 * doAsUser and doAsDefaultUser resolve a user name, look up its principal inside a TxTemplate
 * transaction, and then run the operation outside that transaction. doPrivilegedAction pushes the
 * super-user principal directly. Each successful push is paired with one pop, so the provider's
 * stack returns to its prior depth even when the operation throws. The current-user getters read
 * whichever principal is effective at the time, including one pushed here.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@AvailableToPlugins
@Component ("impersonationService")
public class DefaultImpersonationService implements ImpersonationService
{

    private final SPIUserUtils spiUserUtils;
    private final EffectiveUserProviderImpl effectiveUserProvider;
    private final UserManager userManager;
    private final TxTemplate txTemplate;

    @Autowired
    public DefaultImpersonationService(EffectiveUserProviderImpl effectiveUserProvider, UserManager userManager,
                                       SPIUserUtils spiUserUtils, TxTemplate txTemplate)
    {
        this.effectiveUserProvider = effectiveUserProvider;
        this.userManager = userManager;
        this.spiUserUtils = spiUserUtils;
        this.txTemplate = txTemplate;
    }

    public <T,E extends Throwable> T doAsUser(PluginId id, String userName, Operation<T, E> operation) throws E
    {
        // The permission check comes before any principal is pushed, so a refused call leaves the
        // effective user unchanged.
        if(canImpersonate(id, userName))
        {
            return doOperationAsUser(userName, operation);
        }
        else
        {
            throw new NotPermittedException("Plugin " + id+ " is not allowed to impersonate " + userName);
        }
    }

    public <T, E extends Throwable> T doAsDefaultUser(PluginId id, Operation<T, E> operation) throws E
    {
        String effectiveUserName;
        // When the caller is anonymous, the plugin's default user is tried and otherwise the
        // anonymous name is used; a signed-in caller runs under its own name, with a fresh
        // principal pushed for the operation.
        if (Principal.Anonymous.isAnon(effectiveUserProvider.getEffectivePrincipal()))
        {
            UserData defaultUser = getDefaultUser(id);
            if (defaultUser != null)
            {
                effectiveUserName = defaultUser.getUserName();
            }
            else
            {
                effectiveUserName = Principal.Anonymous.ANON.getUserName();
            }
        }
        else
        {
            effectiveUserName = effectiveUserProvider.getEffectivePrincipal().getUserName();
        }
        return doOperationAsUser(effectiveUserName, operation);
    }

    @Override
    public <T, E extends Throwable> T doPrivilegedAction(PluginId id, Operation<T, E> operation) throws E
    {
        if (!canDoPrivilegedAction(id))
        {
            throw new NotPermittedException("Plugin " + id + " is not allowed to perform privileged actions");
        }
        // The super-user is pushed with no User object, so getCurrentUser and getCurrentUserName
        // see whatever the provider returns for a null user during the operation.
        effectiveUserProvider.pushEffectivePrincipal(Principal.SuperUser.INSTANCE, null);

        try
        {
            return operation.perform();
        }
        finally
        {
            effectiveUserProvider.popEffectivePrincipal();
        }
    }

    public boolean canImpersonate(PluginId id, String userName)
    {
        //todo security
        return true;
    }

    public boolean canDoPrivilegedAction(PluginId id)
    {
        //todo security
        return true;
    }

    public UserData getDefaultUser(PluginId id)
    {
        //todo not implemented
        return null;
    }

    // Pushing is the last step of the transaction callback, so a failed lookup throws before
    // anything is pushed and before the try block, leaving no unmatched pop.
    private <T, E extends Throwable> T doOperationAsUser(final String userName, final Operation<T, E> operation) throws E
    {
        txTemplate.execute(
                new TxCallback<Void>() {
                    public Void doInTransaction(TransactionStatus status) throws Exception {
                        Principal principal = null;
                        User user = null;
                        // A null user name, or a lookup that yields no principal, falls back to
                        // the anonymous principal with no User.
                        if (userName != null) {
                            try {
                                principal = userManager.createTrustedUserLogin(userName);
                                user = userManager.getActiveUser(userName);
                            } catch (Exception e) {
                                String message = "Could not run as '" + userName + "'";
                                Logs.APP_LOG.error(message, e);
                                throw new RuntimeException(message, e);
                            }
                        }
                        if (principal != null) {
                            effectiveUserProvider.pushEffectivePrincipal(principal, user);
                        } else {
                            effectiveUserProvider.pushEffectivePrincipal(Principal.Anonymous.ANON, null);
                        }

                        return null;
                    }
                }
        );


        try
        {
            // The operation runs after the lookup transaction has finished, not inside it.
            return operation.perform();
        }
        finally
        {
            effectiveUserProvider.popEffectivePrincipal();
        }

    }

    private Option<User> getEffectiveUser()
    {
        // Option.option turns a null effective user into none, so the getters below return null
        // rather than failing.
        return Option.option(effectiveUserProvider.getEffectiveUser());
    }

    public UserData getCurrentUser(PluginId id)
    {
        // Converts the effective User into plugin-facing UserData; with no effective user the
        // result is null.
        return getEffectiveUser().map(
                new Function<User, UserData>() {
                    public UserData apply(User user) {
                        return spiUserUtils.createUserData(user);
                    }
                }).getOrNull();
    }

    public String getCurrentUserName(PluginId id)
    {
        return getEffectiveUser().map(User.TO_USERNAME).getOrNull();
    }


}
