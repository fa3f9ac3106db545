/*
 * Answers calls on a proxied file revision one field at a time, fetching each value from the
 * file-revision DAO on first use and keeping it. The whole revision is loaded only when a method
 * outside its list is called. Most lookups are keyed by the integer revision id, while path and
 * revision come from the revision key, which is fetched from the id when the constructor was not
 * given it. After loadFileRevision sets the full revision, intercept forwards every call to it and
 * the cached fields go unused.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class LazyFileRevisionInterceptor<F extends FileRevision> implements MethodInterceptor {
    private FileRevisionDAO<F> dao = null;

    // identifying fields, cleared once the full revision is loaded
    private Integer revid = null;
    /**
     * Either given to the constructor or fetched once from revid by getRevInfoKey.
     */
    private RevInfoKey key = null;

    // lazily loaded fields
    private AncestorLink ancestorLink = null;
    /**
     * A null Boolean marks a flag not fetched yet, so a stored false is still cached and not asked
     * for again.
     */
    private Boolean dead = null;
    private Boolean added = null;
    private Boolean copy = null;
    private Boolean moved = null;
    private Boolean modify = null;
    private Boolean metadataOnly = null;
    private Boolean binary = null;
    private Boolean oversize = null;
    private Boolean file = null;
    private Boolean dir = null;
    private LineCountState lineCountState = null;
    private String author = null;
    private String displayRevision = null;
    private List<String> branchPoints = null;

    // fields that are never nulled
    private long date = -1;
    private F rev = null;
    private String changeSetId;

    public LazyFileRevisionInterceptor(int revid, FileRevisionDAO<F> dao) {
        // Only dao is checked here; revid is a primitive int and cannot be null.
        if(dao == null)
            throw new IllegalArgumentException("arguments cannot be null");

        this.revid = revid;
        this.dao = dao;
    }

    public LazyFileRevisionInterceptor(int revid, RevInfoKey revkey, FileRevisionDAO<F> dao) {
        // Both key and DAO must be given; this form spares the key lookup for getPath and
        // getRevision.
        if(dao == null || revkey == null)
            throw new IllegalArgumentException("arguments cannot be null");

        this.revid = revid;
        this.key = revkey;
        this.dao = dao;
    }

    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        final String methodName = method.getName();

        // finalize returns null without loading, so garbage collection does not hit the database.
        if  ("finalize".equals(methodName)) {
            Logs.APP_LOG.warn("unexpected call to finalize on intercepted FileRevision " + revid);
            return null;
        }

        /* first off, check if we really need this class - if we've got the real file rev, just pull
        * it down and use intended methods   */
        if(rev != null) {
            // proxy.invoke calls the same method on the loaded revision rather than on the proxy,
            // so the call does not come back through intercept.
            return proxy.invoke(rev, args);
        }

        /*
        * we loop through in order below, so that the common fields are checked first.
        * please keep 'rare' fields further down, if possible. */
        if ("getRevID".equals(methodName)) {
            return getRevId();
        } else if ("getRevInfoKey".equals(methodName)) {
            return getRevInfoKey();
        } else if("getPath".equals(methodName)) {
            // getPath and getRevision both read from the revision key, so one key lookup serves
            // both.
            return getRevInfoKey().getPath();
        } else if ("getRevision".equals(methodName)) {
            return getRevInfoKey().getRev();
        } else if ("getDate".equals(methodName)) {
            return getDate();
        } else if ("getDateValue".equals(methodName)) {
            // A fresh Date is built from the cached milliseconds on each call, so callers never
            // share a Date instance.
            return new Date(getDate());
        } else if ("getAncestorLink".equals(methodName)) {
            return getAncestorLink();
        } else if ("isDead".equals(methodName)) {
            return isDead();
        } else if ("isAdded".equals(methodName)) {
            return isAdded();
        } else if("isMove".equals(methodName)) {
            return isMove();
        } else if("isMetadataOnlyChange".equals(methodName)) {
            return isMetadataOnly();
        } else if ("isCopy".equals(methodName)) {
            return isCopy();
        } else if("isModify".equals(methodName)) {
            return isModify();
        } else if ("isBinary".equals(methodName)) {
            return isBinary();
        } else if ("isOversize".equals(methodName)) {
            return isOversize();
        } else if ("isBinaryOrOversize".equals(methodName)) {
            // The || short-circuits, so the oversize flag is only fetched when the revision is not
            // binary.
            return isBinary() || isOversize();
        } else if ("isFile".equals(methodName)) {
            return isFile();
        } else if ("isDir".equals(methodName)) {
            return isDir();
        } else if ("getBranchPoints".equals(methodName)) {
            return getBranchPoints();
        } else if ("getChangeSetId".equals(methodName)) {
            return getChangeSetId();
        } else if("getLineCountState".equals(methodName)) {
            return getLineCountState();
        } else if("getAuthor".equals(methodName)) {
            return getAuthor();
        } else if("getDisplayRevision".equals(methodName)) {
            return getDisplayRevision();
        }

        // straight default load and call...
        loadFileRevision();
        // Any unlisted method forces the full load first, which throws DbException if the DAO
        // finds no revision.
        return proxy.invoke(rev, args);
    }

    private String getAuthor() throws DbException {
        if(author == null) {
            author = dao.getAuthor(revid);
        }
        return author;
    }

    private String getDisplayRevision() throws DbException {
        if(displayRevision == null) {
            displayRevision = dao.getDisplayRevision(revid);
        }
        return displayRevision;
    }

    private RevInfoKey getRevInfoKey() throws DbException {
        if(key == null)
            key = dao.getKey(revid);
        return key;
    }

    private int getRevId() throws DbException {
        if(revid == null)
            revid = dao.getId(key);
        return revid;
    }

    private long getDate() throws DbException {
        if(date == -1)
            date = dao.getDate(getRevId());
        return date;
    }

    /**
     * This and each flag getter below fetch by getRevId on the first call, keep the value, and
     * return it unchanged afterwards.
     */
    private AncestorLink getAncestorLink() throws DbException {
        if(ancestorLink == null)
            ancestorLink = dao.getAncestorLink(getRevId());
        return ancestorLink;
    }

    private boolean isDead() throws DbException {
        if(dead == null)
            dead = dao.isDead(getRevId());
        return dead;
    }

    private boolean isAdded() {
        if(added == null)
            added = dao.isAdded(getRevId());
        return added;
    }

    private boolean isMove() {
        if(moved == null)
            moved = dao.isMove(getRevId());
        return moved;
    }

    private boolean isMetadataOnly() {
        if(metadataOnly == null)
            metadataOnly = dao.isMetadataOnly(getRevId());
        return metadataOnly;
    }

    private boolean isCopy() {
        if(copy == null)
            copy = dao.isCopy(getRevId());
        return copy;
    }

    private boolean isModify() {
        if(modify == null)
            modify = dao.isModify(getRevId());
        return modify;
    }

    private boolean isBinary() {
        if(binary == null)
            binary = dao.isBinary(getRevId());
        return binary;
    }

    private boolean isOversize() {
        if(oversize == null)
            oversize = dao.isOversize(getRevId());
        return oversize;
    }

    private boolean isFile() {
        if(file == null)
            file = dao.isFile(getRevId());
        return file;
    }

    private boolean isDir() {
        if(dir == null)
            dir = dao.isDir(getRevId());
        return dir;
    }

    private LineCountState getLineCountState() {
        if(lineCountState == null)
            lineCountState = dao.getLineCountState(getRevId());
        return lineCountState;
    }

    private List<String> getBranchPoints() throws DbException {
        if (branchPoints == null) {
            branchPoints = dao.getBranchPoints(getRevId());
        }
        return branchPoints;
    }

    private String getChangeSetId()
    {
        if (changeSetId == null)
        {
            // When the DAO is an InfDbRevisionInfoCache, the change-set id is fetched by revision
            // id and converted with toString.
            if (dao instanceof InfDbRevisionInfoCache)
            {
                changeSetId = ((InfDbRevisionInfoCache)dao).getChangeSetId(getRevId()).toString();
            } else
            {
                //  otherwise the revision itself serves as the changeset ID
                changeSetId = getRevInfoKey().getRev();
            }
        }
        return changeSetId;
    }
    
    /**
     * @throws DbException if there is a DB problem.
     *
     */
    protected void loadFileRevision() throws DbException {
        // Loads at most once; a call after a successful load does nothing.
        if (rev == null) {
            rev = dao.load(getRevId());
            if (rev == null) {
                // key is null in this message if it was never given to the constructor nor
                // fetched.
                throw new DbException("Error lazy loading file revision with rev id: " + revid + ", key = " + key);
            } else {
                // clear all the saved values, just in case they are out-of-date.
                // (we assume that the FileRevision *is* the data source, so it is
                // always 100% correct).
                ancestorLink = null;
                dead = null;
                added = null;
                copy = null;
                moved = null;
                modify = null;
                metadataOnly = null;
                binary = null;
                oversize = null;
                file = null;
                dir = null;

                // key and revid are cleared too. Once rev is set, intercept forwards every call
                // before any cached field is read, and lineCountState, author and displayRevision
                // are left set.
                key = null;
                revid = null;
                branchPoints = null;

                // date and changeSetId are left as they are.
            }
        }
    }
}
