/*
 * Checks sign-up against the shared configuration by switching its sign-up flag directly and
 * validating a Spring-built form for erin. With sign-up off, validation records one action error.
 * With it on, validation passes, but execute returns "input" with a missing-licence error and erin
 * is not created.
 */
package com.evbevex.fisheye.web.login;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Signing up: refused while sign-up is off; when it is on, a valid form gets as far as adding the
 * user, which the licence check refuses.
 */
public class SignupActionTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void signupIsOffOrRefusedByTheLicence() throws Exception {
        // The flag is changed on the in-memory configuration, which validate reads.
        AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().setEnabled(false);
        SignupAction off = form();
        off.validate();
        assertEquals("[Signup disabled.]", off.getActionErrors().toString());

        AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().setEnabled(true);
        // A fresh action is needed, since the first one still holds its error.
        SignupAction on = form();
        on.validate();
        assertFalse(on.getActionErrors() + " " + on.getFieldErrors(), on.hasErrors());
        // The licence refusal happens in execute, after validation passed.
        assertEquals("input", on.execute());
        assertTrue(on.getActionErrors().toString(), on.getActionErrors().toString().contains("license is missing"));
        assertFalse(AppConfig.getsConfig().getUserManager().userExists("erin"));
    }

    private SignupAction form() {
        SignupAction action = fe.getContext().getAutowireCapableBeanFactory().createBean(SignupAction.class);
        action.setUsername("erin");
        action.setDisplayName("Erin");
        action.setEmail("erin@example.com");
        action.setPassword1("erinpass");
        action.setPassword2("erinpass");
        return action;
    }
}
