/*
 * Stands in for a changeset proxy as a cglib MethodInterceptor. It answers cheap calls straight
 * from the DAO: the id, display id, comment, position, dates, author, ordering, equality,
 * repository name, paths and revision visits. Any other method makes it load the full changeset
 * through dao.loadNonLazy and forward that call to it, and every later call too. Position, author,
 * date, display id and numeric id are cached in fields after their first lookup.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.Position;

import java.lang.reflect.Method;
import java.util.Date;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class LazyChangeSetInterceptor<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables> implements MethodInterceptor {
    /**
     * Null until a method outside the lazy set is called; once set, every call except finalize is
     * forwarded to it.
     */
    private C cs = null;
    private String csid = null;
    private String displayId = null;
    private CommonChangeSetDAO<F, C, T> dao = null;
    private Position position = null;
    private String author = null;
    private java.util.Date date = null;
    /**
     * -1 marks the id as not yet looked up; if the DAO itself returns -1, the lookup is repeated
     * on each call.
     */
    private long id = -1;

    public LazyChangeSetInterceptor(String csid, CommonChangeSetDAO<F, C, T> dao) {
        this.csid = csid;
        this.dao = dao;
    }

    private long getId() {
        if (id == -1) {
            id = dao.getId(csid);
        }
        return id;
    }

    private Position getPosition() {
        if (position == null) {
            position = dao.getPositionForChangeset(getId());
        }
        return position;
    }

    private String getAuthor() {
        if (author == null) {
            author = dao.getAuthor(getId());
        }
        return author;
    }

    private java.util.Date getDateValue() {
        if (date == null) {
            date = dao.getDateValue(getId());
        }
        return date;
    }

    private String getRepositoryName() {
        return dao.fileRevDAO.getRepName();
    }

    private Iterable<Path> getPaths() {
        return dao.fileRevDAO.getPathsInChangeset(csid);
    }

    /**
     * Builds a changeset with createChangeSet only to read its display id, then caches the result.
     */
    private String getDisplayId() {
        if (displayId == null) {
            displayId = dao.createChangeSet(csid).getDisplayId();
        }

        return displayId;
    }

    public Object intercept(Object o, Method method, Object args[], MethodProxy methodProxy) throws Throwable {
        String methodName = method.getName();

        // Answered without loading, so garbage collection of the proxy never triggers the full
        // load in the final branch.
        if ("finalize".equals(methodName)) {
            return null;
        }

        if (cs != null) {
            return methodProxy.invoke(cs, args);
        } else if ("getId".equals(methodName)) {
            return csid;
        } else if ("getDisplayId".equals(methodName)) {
            return getDisplayId();
        } else if ("getComment".equals(methodName)) {
            return dao.getComment(csid);
        } else if ("getPosition".equals(methodName)) {
            return getPosition();
        } else if ("getDate".equals(methodName)) {
            // Returns the cached Date as epoch milliseconds, boxed as a Long.
            return getDateValue().getTime();
        } else if ("getDateValue".equals(methodName)) {
            return getDateValue();
        } else if ("getAuthor".equals(methodName)) {
            return getAuthor();
        } else if ("isBefore".equals(methodName)) {
            Position thisPos = getPosition();
            Position otherPos = ((ChangeSetImpl) args[0]).getPosition();
            // If either side has no position, both isBefore and isAfter return false, so such
            // changesets are neither before nor after anything.
            return !(thisPos == null || otherPos == null) && thisPos.compareTo(otherPos) < 0;
        } else if ("isAfter".equals(methodName)) {
            Position thisPos = getPosition();
            Position otherPos = ((ChangeSetImpl) args[0]).getPosition();
            return !(thisPos == null || otherPos == null) && thisPos.compareTo(otherPos) > 0;
        } else if ("equals".equals(methodName)) {
            if (!(args[0] instanceof ChangeSet)) {
                return false;
            }
            ChangeSet other = (ChangeSet) args[0];
            // Equality rests only on the changeset id string, so a lazy proxy equals a loaded
            // changeset with the same id.
            return other != null && (csid.equals(other.getId()));
        } else if ("getRepName".equals(methodName)) {
            return getRepositoryName();
        } else if ("getCrossRepoId".equals(methodName)) {
            // For example, repository "repo" and csid "42" give "repo:42".
            return getRepositoryName() + ":" + csid;
        } else if ("dateCompare".equals(methodName)) {
            ChangeSet other = (ChangeSet) args[0];
            // Passes the proxy itself, so any calls dateCompare makes on it come back through this
            // interceptor.
            return ChangeSetImpl.dateCompare((ChangeSetImpl) o, other);
        } else if ("getPaths".equals(methodName)) {
            return getPaths();
        } else if ("visitRevisions".equals(methodName)) {
            StoppableVisitor<FileRevision> visitor;
            // A plain Visitor is wrapped so that it always returns true, meaning the visit never
            // stops early.
            if (args[0] instanceof StoppableVisitor) {
                visitor = (StoppableVisitor) args[0];
            } else {
                final Visitor<FileRevision> unstoppable = (Visitor) args[0];
                visitor = new StoppableVisitor<FileRevision>() {
                    public boolean visit(FileRevision fileRevision) {
                        unstoppable.visit(fileRevision);
                        return true;
                    }
                };
            }

            dao.fileRevDAO.visitChangeSetRevisions(csid, visitor);
            return null;

        } else { //resort to original loading methods and load non-lazy object
            // Once cs is set, the first branch forwards every call, so the cleared fields are not
            // read again by intercept.
            cs = dao.loadNonLazy(csid);
            position = null;
            date = null;
            csid = null;

            return methodProxy.invoke(cs, args);
        }
    }
}
