/*
 * Checks AllowRules.isIgnored with one included tree, trunk/src, and a glob excluding class files.
 * Paths inside the tree and the tree's ancestors pass, while siblings and glob matches are
 * ignored. Case matters until setCaseSensitive(false), and empty rule lists ignore nothing.
 */
package com.evbevex.fisheye.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.AntGlob;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AllowRulesTest {

    @Test
    public void onlyIncludedTreesAndTheirParentsAreIndexed() {
        AllowRules rules = new AllowRules(Arrays.asList(new IncludeTree(new Path("trunk/src"), true)),
                Arrays.asList(new AntGlob("**/*.class", true)));
        assertFalse(rules.isIgnored(new Path("trunk/src/A.java")));
        // trunk is not ignored because it is a parent of the included tree, even though its other
        // children, such as trunk/doc, are.
        assertFalse(rules.isIgnored(new Path("trunk")));
        assertTrue(rules.isIgnored(new Path("trunk/doc")));
        assertTrue(rules.isIgnored(new Path("trunk/src/A.class")));
        assertTrue(rules.isIgnored(new Path("TRUNK/src/A.java")));
        rules.setCaseSensitive(false);
        assertFalse(rules.isIgnored(new Path("TRUNK/src/A.java")));
        assertFalse(new AllowRules(Collections.<IncludeTree>emptyList(), Collections.<AntGlob>emptyList()).isIgnored(new Path("x")));
    }
}
