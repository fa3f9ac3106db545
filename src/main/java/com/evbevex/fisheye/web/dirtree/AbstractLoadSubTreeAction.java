/*
 * Base for AJAX actions that answer with one directory subtree. execute asks the subclass's
 * makeDirTree for the tree and stores it. On any exception it logs the error, records a message
 * and returns ERROR. isWorked and getErrorMsg then report the outcome to the response. The setters
 * hold the repository, path, URL and flag values, and the servlet request, for makeDirTree to
 * read.
 */
package com.evbevex.fisheye.web.dirtree;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.fisheye.scm.DirTreeData;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.RepositoryAction;
import com.evbevex.fisheye.web.WaybackSpec;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractLoadSubTreeAction extends RepositoryAction implements AjaxResponse, ServletRequestAware {
    protected String errorMsg;
    protected DirTreeData dirTree;    // the document node for the response

    /*
     * requests stuff.
    */
    protected String repName;
    protected String path;
    private String baseUrl;
    private String queryStrSuffix;
    protected HttpServletRequest request;
    protected boolean includeBranchHeadParam;

    /**
     * Any exception from makeDirTree is caught here, so a failure reaches the caller as ERROR with
     * errorMsg set rather than as a thrown exception.
     */
    public String execute() {
        try {
            dirTree = makeDirTree();
            return SUCCESS;
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception", e);
            // Some exceptions carry no message; toString gives at least the exception class, so
            // errorMsg is never left null after a failure.
            errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return ERROR;
        }
    }

    protected abstract DirTreeData makeDirTree() throws DbException;

    /*
     * Results
    */
    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        // Success is inferred from errorMsg alone, so a subclass that sets errorMsg itself also
        // marks the call as failed.
        return errorMsg == null;
    }

    public DirTreeData getDirTreeData() {
        return dirTree;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getQueryStrSuffix() {
        return queryStrSuffix;
    }

    public void setQueryStrSuffix(String queryStrSuffix) {
        this.queryStrSuffix = queryStrSuffix;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public WaybackSpec getWbSpec() {
        // This base action exposes no wayback spec, so it always returns null.
        return null;
    }

    public boolean isIncludeBranchHeadParam() {
        return includeBranchHeadParam;
    }

    public void setIncludeBranchHeadParam(boolean includeBranchHeadParam) {
        this.includeBranchHeadParam = includeBranchHeadParam;
    }
}
