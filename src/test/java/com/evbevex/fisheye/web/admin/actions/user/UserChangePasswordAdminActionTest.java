/*
 * Checks the admin's set-password action without any Spring context. validated builds an action
 * for alice, sets both password fields and runs validate, so the tests can read its field errors.
 * A separate test calls execute with no user name set and expects IllegalArgumentException.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An administrator setting a user's password must type a long enough password twice.
 */
public class UserChangePasswordAdminActionTest {

    private static UserChangePasswordAdminAction validated(String password1, String password2) {
        UserChangePasswordAdminAction action = new UserChangePasswordAdminAction();
        action.setUname("alice");
        action.setPassword1(password1);
        action.setPassword2(password2);
        action.validate();
        return action;
    }

    @Test
    public void matchingPasswordsPass() {
        assertFalse(validated("s3cret", "s3cret").hasErrors());
    }

    @Test
    public void differentOrShortPasswordsAreRejected() {
        // A mismatch puts its error on the second field, password2.
        assertTrue(validated("s3cret", "s3cred").getFieldErrors().containsKey("password2"));
        // A password as short as "abc", or none at all, puts its error on password1.
        assertTrue(validated("abc", "abc").getFieldErrors().containsKey("password1"));
        assertTrue(validated(null, null).getFieldErrors().containsKey("password1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingUserNameIsRefused() throws Exception {
        UserChangePasswordAdminAction action = new UserChangePasswordAdminAction();
        action.setPassword1("s3cret");
        action.setPassword2("s3cret");
        action.execute();
    }
}
