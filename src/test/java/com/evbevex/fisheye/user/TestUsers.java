package com.evbevex.fisheye.user;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.AppConfig;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

/**
 * Stores users the way DefaultUserManager.addUser does once its licence check has passed (with no
 * licence the program itself refuses to add any user).
 */
public final class TestUsers {

    private TestUsers() {
    }

    /**
     * @param password the built-in password, or null for none
     */
    public static void create(ApplicationContext context, final String name, final User.AuthType authType, final String password) {
        final UserDAO userDAO = context.getBean(UserDAO.class);
        ((TxTemplate) context.getBean("txTemplate")).execute(new TxCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                User user = new User(name);
                user.setAuthType(authType);
                user.setFisheyeEnabled(true);
                user.setDisplayName(name);
                user.setPasswordHash(password == null ? null : AppConfig.getsConfig().getUserManager().encodePassword(password));
                userDAO.create(user);
                return null;
            }
        });
    }
}
