/*
 * Adds integration sources to the parents the base processor finds. For each file revision of the
 * changelist, a non-direct ancestor link's source revisions are mapped to their changelists and
 * appended.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.MutableChangeSet;
import com.evbevex.fisheye.rep.impl.ChangeSetAncestryProcessor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Works out a changelist's parents: on each branch the changelist before it, and the changelists
 * whose files it integrated (branched, copied or moved) from elsewhere.
 */
public class P4ChangeSetAncestryProcessor extends ChangeSetAncestryProcessor {

    private final P4RevInfoDAO revInfoDAO;

    public P4ChangeSetAncestryProcessor(P4Cache cache) {
        super(cache.getChangeSetDAO());
        this.revInfoDAO = cache.getFileRevisionDAO();
    }

    @Override
    public boolean process(final MutableChangeSet changeset) throws DbException {
        boolean changed = super.process(changeset);
        // The LinkedHashSet keeps the existing parent order and drops any source already listed or
        // found twice.
        final Set<String> parents = new LinkedHashSet<String>(changeset.getParents());
        final int before = parents.size();
        // The visitor's visit method throws no checked exception, so a DbException is kept in this
        // one-slot array and rethrown after the walk.
        final DbException[] failure = new DbException[1];
        changeset.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                try {
                    AncestorLink link = revInfoDAO.getCommonRevInfoDAO().getAncestorOf(revision.getRevID());
                    // No link, or a DIRECT one, adds no parent.
                    if (link == null || link.getType() == AncestorLink.Type.DIRECT) {
                        return;
                    }
                    IntList sources = link.getRevids();
                    for (int i = 0; i < sources.size(); i++) {
                        String source = revInfoDAO.getRevision(sources.getInt(i));
                        // A source with no changelist (null) is skipped, and so is this changelist
                        // itself, which must not become its own parent.
                        if (source != null && !source.equals(changeset.getId())) {
                            parents.add(source);
                        }
                    }
                } catch (DbException e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        // The set only grows, so a size change means new parents: one parent plus two new sources
        // gives three.
        if (parents.size() != before) {
            changeset.setParents(new ArrayList<String>(parents));
            changed = true;
        }
        return changed;
    }
}
