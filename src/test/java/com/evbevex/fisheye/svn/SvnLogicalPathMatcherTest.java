package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnSymbolicType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Trunk, branch and tag folders of a Subversion repository, found by the default layout and by
 * configured symbolic rules.
 */
public class SvnLogicalPathMatcherTest {

    @Test
    public void defaultLayoutSharesLogicalPathsAcrossTrunkBranchesAndTags() {
        SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher();
        Path onTrunk = new Path("proj/trunk/src/A.java");
        Path onBranch = new Path("proj/branches/rel-1/src/A.java");
        Path inTag = new Path("proj/tags/v1.0/src/A.java");

        assertEquals("proj/src/A.java", matcher.getLogicalPath(onTrunk).getPath());
        assertEquals(matcher.getLogicalPath(onTrunk), matcher.getLogicalPath(onBranch));
        assertEquals(matcher.getLogicalPath(onTrunk), matcher.getLogicalPath(inTag));

        assertEquals("trunk", matcher.getTrunk(onTrunk));
        assertEquals("rel-1", matcher.getBranch(onBranch));
        assertEquals("rel-1", matcher.getEffectiveBranch(onBranch));
        assertEquals("v1.0", matcher.getTag(inTag));
        assertNull(matcher.getEffectiveBranch(inTag));
        assertTrue(matcher.getContainerId(onTrunk).startsWith("trunk:"));
        assertTrue(matcher.getContainerId(inTag).startsWith("tag:"));
        assertEquals("proj/tags/v1.0", matcher.getTagRoot(inTag).getPath());
        assertTrue(matcher.isTagRoot(new Path("proj/tags/v1.0")));
        assertFalse(matcher.isTagRoot(inTag));
        assertEquals("src/A.java", matcher.getLogicalTail(onBranch).getPath());
    }

    @Test
    public void configuredRulesUseTheirNameAndLogicalTemplates() throws ConfigException {
        SvnSymbolicType symbolic = SvnSymbolicType.Factory.newInstance();
        rule(symbolic.addNewTrunk(), "^/(\\w+)/main", "main", "${1}");
        rule(symbolic.addNewBranch(), "^/(\\w+)/dev/([^/]+)", "${2}", "${1}");
        SvnLogicalPathMatcher matcher = new SvnLogicalPathMatcher(symbolic);

        Path branched = new Path("lib/dev/fix-42/x.c");
        assertEquals("fix-42", matcher.getBranch(branched));
        assertEquals("lib/x.c", matcher.getLogicalPath(branched).getPath());
        assertEquals("main", matcher.getTrunk(new Path("lib/main/x.c")));
        // without auto-rules, a tags folder is nothing special
        assertFalse(matcher.isTag(new Path("lib/tags/v1/x.c")));
        assertEquals(matcher, new SvnLogicalPathMatcher(symbolic));
        assertFalse(matcher.equals(new SvnLogicalPathMatcher()));
    }

    @Test(expected = ConfigException.class)
    public void invalidRegexIsAConfigError() throws ConfigException {
        SvnSymbolicType symbolic = SvnSymbolicType.Factory.newInstance();
        rule(symbolic.addNewTag(), "^/tags/(", "${1}", "");
        new SvnLogicalPathMatcher(symbolic);
    }

    private static void rule(SvnSymbolicRuleType rule, String regex, String name, String logical) {
        rule.setRegex(regex);
        rule.setName(name);
        rule.setLogical(logical);
    }
}
