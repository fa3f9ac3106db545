package com.evbevex.fisheye.perforce.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A p4 changelist: who submitted it from which client and when, its description, the file
 * revisions it made (by depot path) and the jobs it fixed.
 */
public class P4ChangeList {

    private final long id;
    private String user;
    private String client;
    private String comment;
    private long date;
    private final Map<String, P4ChangePath> changePaths = new LinkedHashMap<String, P4ChangePath>();
    private final List<P4Fix> fixes = new ArrayList<P4Fix>();

    public P4ChangeList(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getAuthor() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Adds text to the description; descriptions given in parts are joined with newlines. Null is
     * ignored.
     */
    public void addComment(String text) {
        if (text == null) {
            return;
        }
        comment = comment == null ? text : comment + "\n" + text;
    }

    /**
     * Milliseconds since 1970.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public P4ChangePath getChangePath(String path) {
        return changePaths.get(path);
    }

    public Collection<P4ChangePath> getChangePaths() {
        return changePaths.values();
    }

    public void addChangePath(P4ChangePath changePath) {
        changePaths.put(changePath.getPath(), changePath);
    }

    /**
     * Drops the file revisions that p4 gave no action for: those the describe listed but the file
     * details did not confirm.
     */
    public void removeBadPaths() {
        for (Iterator<P4ChangePath> it = changePaths.values().iterator(); it.hasNext();) {
            P4ChangePath changePath = it.next();
            if (changePath.getAction() == null || changePath.getFileRev() <= 0) {
                it.remove();
            }
        }
    }

    public List<P4Fix> getFixes() {
        return fixes;
    }

    public void addFix(P4Fix fix) {
        fixes.add(fix);
    }

    @Override
    public String toString() {
        return "change " + id + " by " + user + "@" + client;
    }
}
