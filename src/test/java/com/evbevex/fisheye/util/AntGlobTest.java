package com.evbevex.fisheye.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The path patterns behind hidden directories, excluded paths, syntax file mappings and path
 * searches.
 */
public class AntGlobTest
{
    @Test
    public void starStaysInOneSegmentAndDoubleStarCrossesSegments()
    {
        assertTrue(new AntGlob("*.java").matches("Foo.java"));
        assertFalse(new AntGlob("*.java").matches("src/Foo.java"));
        assertTrue(new AntGlob("**/*.java").matches("src/main/Foo.java"));
        assertTrue(new AntGlob("**/CVS/**").matches("a/CVS/Entries"));
        assertTrue(new AntGlob("/trunk/").matches("trunk/a/b"));
        assertFalse(new AntGlob("src/**").matches("srcx/a"));
    }

    @Test
    public void caseSensitivityIsChosen()
    {
        assertTrue(new AntGlob("**/*.JAVA").matches("a/b.java"));
        assertFalse(new AntGlob("**/*.JAVA", true).matches("a/b.java"));
    }

    @Test
    public void directoryPrefixPatternsAreRecognised()
    {
        assertTrue(AntGlob.isExactPrefixMatcher("src/main/**"));
        assertFalse(AntGlob.isExactPrefixMatcher("src/m*/**"));
        assertEquals("src/main/", AntGlob.trimTrailingAsterisks("src/main/**"));
    }
}
