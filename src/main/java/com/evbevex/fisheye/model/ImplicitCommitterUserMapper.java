package com.evbevex.fisheye.model;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.util.EmailUtil;
import com.google.common.base.Predicate;

/**
 * Matches committers to users without an explicit mapping: a committer is the user when the
 * committer name is the user's name, or the e-mail address in it is the user's address (case is
 * ignored in both).
 */
public final class ImplicitCommitterUserMapper {

    private ImplicitCommitterUserMapper() {
    }

    public static Predicate<String> byUser(final User user) {
        return new Predicate<String>() {
            public boolean apply(String committer) {
                if (committer == null) {
                    return false;
                }
                if (committer.equalsIgnoreCase(user.getUsername())) {
                    return true;
                }
                String email = EmailUtil.extractEmail(committer);
                return email != null && email.length() > 0 && email.equalsIgnoreCase(user.getEmail());
            }
        };
    }
}
