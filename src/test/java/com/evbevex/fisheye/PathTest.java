/*
 * Checks Path's string operations: making a path relative to a base, removing dot segments,
 * stripping a matching tail, ancestry, extension, abbreviation and URL encoding.
 */
package com.evbevex.fisheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathTest {

    @Test
    public void pathOutsideItsBaseIsAbove() {
        // The leading slash on the path does not prevent a match with the base "repo/trunk".
        Path local = new Path("/repo/trunk/src/A.java").getRelativePath(new Path("repo/trunk"));
        assertEquals("src/A.java", local.getPath());
        assertFalse(local.isAbove());
        // A sibling of the base cannot be reached by going down from it, so the relative path is
        // flagged as above.
        assertTrue(new Path("repo/branches/x").getRelativePath(new Path("repo/trunk")).isAbove());
        assertEquals("a/c", new Path("a/./b/../c").normalize().getPath());
        // simplify drops ".." segments that would rise past the root, so "/../../a/../b" becomes
        // "b".
        assertEquals("b", new Path("/../../a/../b").simplify().getPath());
    }

    @Test
    public void suffixStripAndAncestry() {
        Path p = new Path("a/b/c/d.txt");
        // With false, the tail "C/d.txt" matches "c/d.txt" despite the case and leaves "a/b"; with
        // true, the result is null.
        assertEquals("a/b", p.getStripTail(new Path("C/d.txt"), false).getPath());
        assertNull(p.getStripTail(new Path("C/d.txt"), true));
        assertTrue(new Path("a/b").isAncestor(p));
        assertFalse(p.isAncestor(new Path("a/b")));
        assertEquals("txt", p.getExtension());
        assertTrue(Path.ROOT.equals(new Path("/")));
    }

    @Test
    public void abbreviateKeepsTheName() {
        Path p = new Path("one/two/three/four/name.txt");
        assertEquals(p, p.abbreviate(100));
        // The limit 18 keeps the name and the last folder, with ".../" in front:
        // ".../four/name.txt" has 17 characters.
        assertEquals(".../four/name.txt", p.abbreviate(18).getPath());
        // The space becomes %20, and é is written as its two UTF-8 bytes, percent-encoded.
        assertEquals("a%20b/%C3%A9", new Path("a b/\u00e9").getAsUrl());
    }
}
