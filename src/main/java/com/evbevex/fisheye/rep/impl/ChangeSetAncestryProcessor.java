/*
 * Rebuilds a changeset's parent list from branch data. For each branch the changeset is on, the
 * DAO's latest changeset on that branch up to this one becomes a parent. The changeset is changed,
 * and true returned, only when this gives a non-empty set that differs from the parents it already
 * has.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangesetProcessor;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.MutableChangeSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Works out the parents of a changeset: on each of its branches, the latest changeset before it.
 */
public abstract class ChangeSetAncestryProcessor implements ChangesetProcessor {

    protected final ChangeSetDAO csDAO;

    protected ChangeSetAncestryProcessor(ChangeSetDAO csDAO) {
        this.csDAO = csDAO;
    }

    public boolean process(MutableChangeSet changeset) throws DbException {
        Set<String> parentIds = new LinkedHashSet<String>();
        for (String branch : changeset.getBranches()) {
            ChangeSet parent = csDAO.getLatestChangesetOnBranchUpTo(branch, changeset.getId(), false);
            // The branch lookup can return the changeset itself, which is skipped; the
            // LinkedHashSet keeps branch order and merges a parent reached through several
            // branches.
            if (parent != null && !parent.getId().equals(changeset.getId())) {
                parentIds.add(parent.getId());
            }
        }
        // Set equality ignores order, so the same parents in a new order count as unchanged and
        // nothing is written.
        if (parentIds.isEmpty() || parentIds.equals(new LinkedHashSet<String>(changeset.getParents()))) {
            return false;
        }
        changeset.setParents(new ArrayList<String>(parentIds));
        return true;
    }
}
