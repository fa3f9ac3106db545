/*
 * Lists the allowed charsets along with a default charset for CVS, Subversion and Perforce. There
 * is no default field for Git or Mercurial.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.Set;
import java.util.TreeSet;

/**
 * The charsets a repository may use, with the default for each kind that has one.
 */
public class RepositoryCharsets implements com.google.gwt.user.client.rpc.IsSerializable {
    private Set<String> charsets;
    private String cvsDefault;
    private String svnDefault;
    private String perforceDefault;

    protected RepositoryCharsets() {
    }

    public Set<String> getCharsets() {
        return charsets;
    }

    public String getCvsDefault() {
        return cvsDefault;
    }

    public String getSvnDefault() {
        return svnDefault;
    }

    public String getPerforceDefault() {
        return perforceDefault;
    }

    public RepositoryCharsets(Set<String> charsets, String cvsDefault, String svnDefault, String perforceDefault) {
        // Copies into a TreeSet, so the charsets come back in case-sensitive natural string order:
        // {"UTF-8","ISO-8859-1"} yields ISO-8859-1 then UTF-8. Later changes to the caller's set
        // don't show here. A null set or a null element throws NullPointerException.
        this.charsets = new TreeSet<String>(charsets);
        this.cvsDefault = cvsDefault;
        this.svnDefault = svnDefault;
        this.perforceDefault = perforceDefault;
    }
}
