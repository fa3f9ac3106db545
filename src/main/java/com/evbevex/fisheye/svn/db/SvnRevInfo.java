/*
 * Holds one Subversion file revision: its numeric revision, a logical path, string-valued svn
 * properties, extended copy source details and a diff-valid flag, on top of the common file
 * revision fields. The numeric revision is kept in step with the string revision of the base
 * class, and equality and hashing use the numeric revision together with the path. Setting
 * properties also re-checks whether the svn:mime-type marks the file as binary.
 */
package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;
import com.evbevex.fisheye.svn.SvnMimeUtils;
import com.evbevex.fisheye.svn.util.SvnPropertyUtil;
import com.evbevex.fisheye.util.CustomFileNameMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SvnRevInfo extends CommonFileRevision implements CommonFileRevisionInput {

    private long svnRevision;
    private Path logicalPath;

    // key -> value
    private Map<String, String> properties = new HashMap<String, String>(); // svn props

    private Path copySourcePath;
    private long copySourceRevision;

    private boolean diffValid;

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SvnRevInfo svnRev = (SvnRevInfo) o;

        // Two revisions are equal when numeric revision and path match, whatever their other
        // fields hold.
        return (svnRevision == svnRev.svnRevision && this.getPath().equals(svnRev.getPath()));
    }

    @Override public int hashCode() {
        long revnum = svnRevision;
        // Folds the 64-bit revision into an int as Long.hashCode does; revision 5 gives 5, then 31
        // * 5 + path hash.
        int result = (int) (revnum ^ (revnum >>> 32));
        result = 31 * result + getPath().hashCode();
        return result;
    }

    /**
     * Values arrive as raw bytes and are turned into strings by SvnPropertyUtil; entries are
     * merged into the existing map, not replacing it, and a null map still triggers the binary
     * check.
     */
    public void setProperties(Map<String, byte[]> props, CustomFileNameMap mimeMap) {
        if (props != null) {
            for (Map.Entry<String, byte[]> entry : props.entrySet()) {
                String v = SvnPropertyUtil.getStringValue(entry.getValue());
                properties.put(entry.getKey(), v);
            }
        }
        updateBinary(mimeMap);
    }

    public void setStringProperties(Map<String, String> props, CustomFileNameMap mimeMap) {
        if (props != null) {
            for (Iterator<Map.Entry<String, String>> iterator = props.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        updateBinary(mimeMap);
    }

    public void setSVNRevision(long revision) {
        this.svnRevision = revision;
        // Keeps the base class string revision in step with the numeric one.
        super.setRevision(Long.toString(revision));
    }

    public void setRevision(String revstr) {
        super.setRevision(revstr);
        // Accepts only decimal strings; anything else makes parseLong throw NumberFormatException
        // after the base class has already taken the string.
        this.svnRevision = Long.parseLong(revstr);
    }

    public long getSvnRevision() {
        return svnRevision;
    }

    public Path getLogicalPath() {
        return logicalPath;
    }

    public void setLogicalPath(Path logicalPath) {
        this.logicalPath = logicalPath;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Collection<String> getPropertyKeys() {
        // Keys are the svn property names
        List<String> keys = new ArrayList<String>(properties.keySet());
        Collections.sort(keys);
        return keys;
    }

    public int getNumberOfProperties() {
        return getProperties().size();
    }

    public boolean isAnnotatable() {
        // never annotatable for non-files, binaries or too big files
        return isFile() && !isBinary() && !isOversize();
    }

    public String getProperty(String propName) {
        return properties.get(propName);
    }

    @Override
    public String toString() {
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);

        out.println("  Revision for item " + getPath() + "@" + getRevision());
        out.println("    revid: " + getRevID());
        out.println("    Author: " + getAuthor());
        out.println("    isAdded: " + isAdded());
        out.println("    isDeleted: " + isDead());
        out.println("    isCopy: " + isCopy());
        out.println("    isMove: " + isMove());
        out.println("    Copy Source: " + getCopySource());
        out.println("    Branch: " + getBranch());
        out.println("    Ancestors: " + getAncestors());
        out.println("    Date: " + getDateValue());
        out.println("    Branches from here: ");
        for (String tag : getBranchPoints()) {
            out.println("      " + tag);
        }
        out.println("  ------");
        out.flush();
        return w.toString();
    }

    private void updateBinary(CustomFileNameMap mimeMap) {
        // Only ever turns the binary flag on: a revision already marked binary stays so, and
        // without a mime map nothing changes.
        if (mimeMap != null && !isBinary() && SvnMimeUtils.isBinaryMimeType(mimeMap, getProperty("svn:mime-type"))) {
            setBinary(true);
        }
    }

    // extended copy info, beyond CommonFileRevision
    public void setCopySourcePath(Path srcPath) {
        copySourcePath = srcPath;
    }

    public Path getCopySourcePath() {
        return copySourcePath;
    }

    public void setCopySourceRevision(long copySourceRevision) {
        this.copySourceRevision = copySourceRevision;
    }

    public long getCopySourceRevision() {
        return copySourceRevision;
    }

    public void setDiffValid(boolean diffValid) {
        this.diffValid = diffValid;
    }

    public boolean isDiffValid() {
        return diffValid;
    }
}
