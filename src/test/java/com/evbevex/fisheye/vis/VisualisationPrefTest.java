/*
 * Checks that CookiePreferences reads the commit graph's saved settings for one repository from
 * two JSON cookies: "vbs" holds the branch set and mode, and "vhl" holds the highlighter. Each
 * cookie maps a repository name to its own object, and a repository with no entry gets nulls.
 */
package com.evbevex.fisheye.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evbevex.fisheye.web.CookiePreferences;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

/**
 * The commit graph's branch set and highlighter saved in the preference cookie come back
 * per repository.
 */
public class VisualisationPrefTest {

    @Test
    public void savedBranchSetIsReadPerRepository() {
        CookiePreferences prefs = new CookiePreferences();
        // Repository r1 has a branch list "bs" and mode "m"; r2 has only a mode, so it tests a
        // missing list.
        prefs.putValueUsingCookieName("vbs", "{\"r1\":{\"bs\":[\"main\",\"dev\"],\"m\":\"C\"},\"r2\":{\"m\":\"A\"}}");
        prefs.putValueUsingCookieName("vhl", "{\"r1\":{\"h\":\"author\"}}");

        VisualisationPref r1 = prefs.getVisualisationPref("r1");
        // Set equality ignores order, so this checks the members, not the saved order.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("main", "dev")), r1.getBranchSet());
        assertEquals(VisualisationPref.Mode.CUSTOM, r1.getMode());
        assertEquals("author", r1.getHighlighterName());

        VisualisationPref r2 = prefs.getVisualisationPref("r2");
        // With no "bs" key for r2, the branch set stays null rather than becoming empty.
        assertNull(r2.getBranchSet());
        assertEquals(VisualisationPref.Mode.ALL, r2.getMode());
        // The "vhl" cookie has no entry for r2, so r2 has no highlighter.
        assertNull(r2.getHighlighterName());
    }

    @Test
    public void invalidCookieGivesTheDefault() {
        CookiePreferences prefs = new CookiePreferences();
        // "X" is a mode letter the reader does not accept, so this entry counts as invalid.
        prefs.putValueUsingCookieName("vbs", "{\"r1\":{\"bs\":[\"main\"],\"m\":\"X\"}}");

        VisualisationPref r1 = prefs.getVisualisationPref("r1");
        // The branch list is dropped along with the bad mode, leaving null and CUSTOM.
        assertNull(r1.getBranchSet());
        assertEquals(VisualisationPref.Mode.CUSTOM, r1.getMode());
    }
}
