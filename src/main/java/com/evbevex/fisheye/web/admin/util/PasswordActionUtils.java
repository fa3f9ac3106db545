package com.evbevex.fisheye.web.admin.util;

import com.opensymphony.xwork.ActionSupport;

/**
 * The checks on a new password typed twice into the "password1" and "password2" fields of a form.
 */
public final class PasswordActionUtils {
    static final int MIN_LENGTH = 4;

    private PasswordActionUtils() {
    }

    /**
     * Adds a field error to the action if the password is missing or too short, or if the two
     * entries differ.
     */
    public static void checkPassword(ActionSupport action, String password1, String password2) {
        if (password1 == null || password1.length() == 0) {
            action.addFieldError("password1", "Please enter a password");
        } else if (password1.length() < MIN_LENGTH) {
            action.addFieldError("password1", "Password should have a minimum of " + MIN_LENGTH + " chars");
        } else if (!password1.equals(password2)) {
            action.addFieldError("password2", "Passwords are different");
        }
    }
}
