package com.evbevex.fisheye.rep;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Branches deleted from a repository stay in the cache as REMOVED, which is stored as a code and
 * read back, and are left out wherever branches are listed.
 */
public class BranchStateTest {

    @Test
    public void removedStateSurvivesItsStoredCode() {
        assertSame(BranchState.REMOVED, BranchState.of(BranchState.REMOVED.getValue()));
    }

    @Test
    public void removedBranchesAreFilteredOut() {
        List<Branch> branches = Lists.newArrayList(
                new Branch("main", "abc1234", BranchState.ACTIVE),
                new Branch("old", "def5678", BranchState.REMOVED));
        List<Branch> shown = Lists.newArrayList(Iterables.filter(branches, Branch.NOT_REMOVED));
        assertEquals(1, shown.size());
        assertEquals("main", shown.get(0).getName());
    }
}
