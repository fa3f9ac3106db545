/*
 * Answers calls on a proxied change set from cheap per-field database lookups, and loads the full
 * change set only for a method it does not handle itself. Each handled getter fetches its value
 * through the change-set DAO on first use and mostly keeps it. Most lookups are keyed by the
 * database id, which is itself fetched once from the change-set id. Once the full object is
 * loaded, every later call, handled or not, is forwarded to it.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Position;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * this class is needed, as in the case where the number of files in a check in
 * (change set) changeset is big, loading the full changeset is very expensive.
 * Note that the basics of the changeset (i.e. almost everything except filerevisions)
 * is loaded outright, but the guts (ie, files in the check in) are loaded lazily.
 *
 */
public class LazyChangeSetInterceptor<F extends FileRevision, C extends ChangeSetImpl<F>> implements MethodInterceptor {

    /**
     * Set once by the fall-through load; from then on it receives every call.
     */
    private C cs = null;
    private String csid = null;
    private String displayId = null;
    private ChangeSetDAO<F, C> dao = null;
    private Position position = null;
    private String author = null;
    private Date date = null;
    /**
     * -1 means the database id has not been looked up yet.
     */
    private long id = -1;
    private Integer revisionCount = null;

    private Set<String> branches;    

    public LazyChangeSetInterceptor(String csid, ChangeSetDAO<F, C> dao) {
        this.csid = csid;
        this.dao = dao;
    }

    private long getDBId() {
        if (id == -1) id = dao.getDbId(csid);
        return id;
    }
    
    private Position getPosition() {
        if (position == null) {
            position = dao.getPositionForChangeset(getDBId());
        }
        return position;
    }

    private String getAuthor() {
        if (author == null) {
            author = dao.getAuthor(getDBId());
        }
        return author;
    }

    private Set<String> getBranches() {
        if (branches == null) {
            // Which DAO query supplies the branches depends on whether the DAO records the branch
            // a change set was created on; the result is copied into a new HashSet either way.
            if (dao.supportsCreatedOnBranch()) {
                branches = new HashSet<String>(dao.getBranches(getDBId()));
            } else {
                branches = new HashSet<String>(dao.getBranchesContributedTo(getDBId()));
            }
        }
        return branches;
    }

    private Date getDateValue() {
        if (date == null) {
            date = dao.getDateValue(getDBId());
            if (date == null) {
                // just to prevent continual re-loading
                date = new Date(0);
            }
        }
        return date;
    }

    /**
     * Repository name and paths are fetched on every call and not kept.
     */
    private String getRepositoryName() {
        return dao.getFileRevDAO().getRepName();
    }

    private Iterable<Path> getPaths() {
        return dao.getFileRevDAO().getPathsInChangeset(csid);
    }

    private String getDisplayId() {
        if (displayId == null) {
            // Builds a change set through the DAO only to read its display id, which is then kept.
            displayId = dao.createChangeSet(csid).getDisplayId();
        }
        return displayId;
    }

    private int getRevisionCount() {
        if (revisionCount == null) {
            revisionCount = dao.getRevisionCount(csid);
        }
        return revisionCount;
    }

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        final String methodName = method.getName();

        // finalize is answered with null so garbage collection never triggers a full load.
        if ("finalize".equals(methodName)) {
            Logs.APP_LOG.warn("unexpected call to finalize on intercepted ChangeSet " + csid);
            return null;
        }

        // After the full load every call ends here, so the lazy fields below are no longer read.
        if (cs != null) {
            return proxy.invoke(cs, args);
        }

        if ("getId".equals(methodName)) {
            return csid;
        } else if ("getDisplayId".equals(methodName)) {
            return getDisplayId();
        } else if ("getComment".equals(methodName)) {
            // Comment and indexing state are not cached and are fetched on each call.
            return dao.getComment(getDBId());
        } else if ("getIndexingState".equals(methodName)) {
            return dao.getIndexingState(csid);
        } else if ("getPosition".equals(methodName)) {
            return getPosition();
        } else if ("getDate".equals(methodName)) {
            // getDate returns milliseconds, so a change set with no stored date reports 0 here and
            // the epoch from getDateValue.
            return getDateValue().getTime();
        } else if ("getDateValue".equals(methodName)) {
            return getDateValue();
        } else if ("getAuthor".equals(methodName)) {
            return getAuthor();
        } else if ("getBranches".equals(methodName)) {
            return getBranches();
        } else if ("isBefore".equals(methodName)) {
            // isBefore and isAfter both return false when either position is missing, so two
            // change sets without positions are neither before nor after each other.
            Position thisPos = getPosition();
            Position otherPos = ((ChangeSetImpl) args[0]).getPosition();
            return (thisPos != null && otherPos != null && thisPos.compareTo(otherPos) < 0);
        } else if ("isAfter".equals(methodName)) {
            Position thisPos = getPosition();
            Position otherPos = ((ChangeSetImpl) args[0]).getPosition();
            return (thisPos != null && otherPos != null && thisPos.compareTo(otherPos) > 0);
        } else if ("equals".equals(methodName)) {
            // Equality is by change-set id only; a null or non-ChangeSet argument is never equal.
            if (!(args[0] instanceof ChangeSet)) {
                return false;
            }
            ChangeSet other = (ChangeSet) args[0];
            return other != null && csid.equals(other.getId());
        } else if ("getRepName".equals(methodName)) {
            return getRepositoryName();
        } else if ("getCrossRepoId".equals(methodName)) {
            // For a repository named repo and change set 1234 this gives repo:1234.
            return getRepositoryName() + ":" + csid;
        } else if ("dateCompare".equals(methodName)) {
            ChangeSet other = (ChangeSet) args[0];
            // Passing obj, the proxy itself, lets the comparison read this change set's date
            // through the lazy path above.
            return ChangeSetImpl.dateCompare((ChangeSetImpl) obj, other);
        } else if ("getPaths".equals(methodName)) {
            return getPaths();
        } else if ("getRevisionInfosCount".equals(methodName)) {
            return getRevisionCount();
        } else if ("visitRevisions".equals(methodName)) {
            StoppableVisitor<FileRevision> visitor;
            // A plain Visitor is wrapped so it reports true for every revision, so its traversal
            // never stops early. The revisions are streamed by the file-revision DAO without
            // loading the change set.
            if (args[0] instanceof StoppableVisitor) {
                visitor = (StoppableVisitor<FileRevision>) args[0];
            } else {
                final Visitor<FileRevision> unstoppable = (Visitor<FileRevision>) args[0];
                visitor = new StoppableVisitor<FileRevision>() {
                    public boolean visit(FileRevision fileRev) {
                        unstoppable.visit(fileRev);
                        return true;
                    }
                };
            }
            dao.getFileRevDAO().visitChangeSetRevisions(csid, visitor);
           return null;
        }
        
        // Fell through to default, initialise the delegate ChangeSetImpl and call it.
        cs = dao.loadNonLazy(csid);

        // Clear the lazy loaded variables since they probably are no longer correct.
        position = null;
        // Nothing below the cs check runs again once cs is set, so author, branches, displayId and
        // id are left as they are.
        date = null;
        csid = null;
        revisionCount = null;

        return proxy.invoke(cs, args);
    }


}
