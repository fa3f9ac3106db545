/*
 * Checks that a SafeRedirectChecker made with no arguments accepts a path on this server and
 * refuses a scheme-relative URL, a javascript: URL and an empty string.
 */
package com.evbevex.fisheye.web.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SafeRedirectCheckerTest {

    @Test
    public void onlyPathsOnThisServerAreSafeWithoutASiteUrl() {
        SafeRedirectChecker checker = new SafeRedirectChecker();
        assertTrue(checker.canRedirectTo("/fisheye/browse/repo?r=1"));
        assertFalse(checker.canRedirectTo("//evil.example/steal"));
        assertFalse(checker.canRedirectTo("javascript:alert(1)"));
        assertFalse(checker.canRedirectTo(""));
    }
}
