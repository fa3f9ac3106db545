package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

/**
 * Provides a set of useful tree graph traversals that can loop over the relationships between files indexed in the database
 */
public class TagTreeVisitor {
    private final _ItemSpace db;
    /**
     * Shared by every descendant walk on this instance. A callback must not start another
     * descendant walk on the same instance, and one instance must not be used from two threads at
     * once.
     */
    private final IntList pending = new IntArrayList();


    public TagTreeVisitor(_ItemSpace db) {
        this.db = db;
    }

    public interface AncestorVisitor {
        public boolean visitAncestor(int ancestorid, int descendantid) throws DbException, IOException;
    }

    public interface OtherVisitor {
        public void visitOther(int otherid) throws DbException, IOException;
    }

    public interface DescendentVisitor {
        public void visitDescendent(int descendantid) throws DbException, IOException;
    }

    public interface AncestorDescendentVisitor {
        public void visitDescendent(int ancestorid, int descendantid) throws DbException, IOException;
    }

    public interface TreeVisitor extends AncestorVisitor, DescendentVisitor, OtherVisitor {
        public void visitStart(int startid) throws DbException, IOException;
    }

    /**
     * Visit the start revision, all its ancestors and all its descendants. Unless skipOthers is set, the other
     * descendants of every ancestor are visited as well.
     *
     * @param startid id of the revision to start from
     * @param skipOthers whether to skip the other descendants of the ancestors
     * @param v callback for the start, ancestor, descendant and other revisions
     * @throws DbException if the database access fails
     */
    public void visitTree(int startid, final boolean skipOthers, final TreeVisitor v) throws DbException {
        try {
            v.visitStart(startid);
            visitPredecessors(startid, new AncestorVisitor() {
                public boolean visitAncestor(int ancestorid, int descendantid) throws DbException, IOException {
                    v.visitAncestor(ancestorid, descendantid);

                    if (!skipOthers) {
                        visitDescendents(ancestorid, descendantid, null, v);
                    }

                    return true;
                }
            });
            visitDescendents(startid, startid, v, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Identify all nodes in the provenance graph which this revision has been generated from.
     *
     * @param startid id of the revision to visit the predecessors of
     * @param v       callback which is called for every predecessor link in the graph, with the parent and child id;
     *                the traversal stops when it returns false
     */
    public void visitPredecessors(int startid, AncestorVisitor v) throws DbException {
        try {
            _Cu cu = _Cu.alloc();

            int revid = startid;

            for (; ;) {

                //step 1: find predecessor
                cu.clear();
                cu.append(CommonSchema.RevInfo.ENTITY).append(revid);
                cu.append(CommonSchema.RevInfo.A_PREDECESSOR);
                int pl = cu.length();
                if (db.next(cu, pl)) {
                    int predecessorId = (int) cu.longAt(pl);
                    boolean cont = v.visitAncestor(predecessorId, revid);
                    if (!cont)
                        return;

                    revid = predecessorId;
                    continue;
                }

                //step 2: find original rev in ancestorlink
                cu.clear();
                cu.append(CommonSchema.RevInfo.ENTITY).append(revid);
                cu.append(CommonSchema.RevInfo.A_ANCESTOR_LINK);
                pl = cu.length();
                if (db.next(cu, pl)) {
                    AncestorLink link = AncestorLink.fromCu(db, cu, pl);
                    // Only a branch point continues upward. Any other link type ends the walk.
                    if (!link.isBranchPoint()) {
                        break;
                    }

                    // The first revid of the link is taken as the revision this one branched from.
                    int ancestorId = link.getRevids().getInt(0);
                    boolean cont = v.visitAncestor(ancestorId, revid);
                    if (!cont)
                        return;

                    revid = ancestorId;
                    continue;
                }

                break;
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Identify the most distant successor for a revision by following the first successor of each revision
     * until a revision without a successor is reached.
     *
     * @param revid revision id to find the last successor for
     * @return revid of the most distant successor for this revision
     * @throws DbException if the database access fails
     */
    public int findLastSuccessor(int revid) throws DbException {
         try {
            _Cu cu = _Cu.alloc();

            for (; ;) {

                //step 1: find successor
                cu.clear();
                cu.append(CommonSchema.RevInfo.ENTITY).append(revid);
                cu.append(CommonSchema.RevInfo.A_SUCCESSOR);
                int pl = cu.length();
                if (db.next(cu, pl)) {
                    revid = (int) cu.longAt(pl);
                    continue;
                }

                return revid;
            }
         } catch (IOException e) {
             throw new DbException(e);
         }
    }

    /**
     * Visit every successor of this revision, following the first successor of each revision until one without
     * a successor is reached.
     *
     * @param revid revision id to find successors for
     * @param v     callback for each successor
     * @throws DbException if the database access fails
     */
    public void visitSuccessors(int revid, DescendentVisitor v) throws DbException {
        try {
            _Cu cu = _Cu.alloc();
            for (; ;) {

                //step 1: find successor
                cu.clear();
                cu.append(CommonSchema.RevInfo.ENTITY).append(revid);
                cu.append(CommonSchema.RevInfo.A_SUCCESSOR);
                int pl = cu.length();
                if (!db.next(cu, pl)) {
                    return;
                }
                revid = (int) cu.longAt(pl);

                v.visitDescendent(revid);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * -1 as excludeid excludes nothing, matching the -1 used for unknown revision ids.
     */
    public void visitDescendents(int startid, DescendentVisitor v) throws DbException {
        try {
            visitDescendents(startid, -1, v, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Depth-first, using pending as a stack. The start itself is not reported. There is no visited
     * set, so a descendant reachable by two routes is reported once per route.
     */
    private void visitDescendents(int startid, int excludeid, DescendentVisitor dv, OtherVisitor ov) throws IOException, DbException {
        // step 2: descendants moving forwards in timeline
        pending.clear();
        pending.add(startid);

        _Cu cu = _Cu.alloc();

        while (!pending.isEmpty()) {


            int current = pending.removeInt(pending.size() - 1);

            cu.clear();
            cu.append(CommonSchema.RevInfo.ENTITY).append(current);
            cu.append(CommonSchema.RevInfo.A_SUCCESSOR);
            int pl = cu.length();
            // Only the first successor key of current is followed.
            if (db.next(cu, pl)) {
                int successor = (int) cu.longAt(pl);

                if (excludeid != successor) {
                    if (dv != null) dv.visitDescendent(successor);
                    if (ov != null) ov.visitOther(successor);
                    pending.add(successor);
                }
            }

            cu.clear();
            // Keys here are type then descendant id after current. Only branch-point links count
            // as descendants.
            cu.append(CommonSchema.E_ANCESTORLINK_TO_REVID);
            cu.append(current);
            pl = cu.length();
            while (db.next(cu, pl)) {
                // step 3: descendents moving forwards in tags
                int type = (int) cu.longAt(pl);
                if (type != AncestorLink.Type.BRANCHPOINT.getValue()) {
                    continue;
                }

                int descendent = (int) cu.longAt(cu.skipLong(pl));

                if (excludeid == descendent) {
                    continue;
                }

                if (dv != null) dv.visitDescendent(descendent);
                if (ov != null) ov.visitOther(descendent);
                pending.add(descendent);
            }
        }
    }
}
