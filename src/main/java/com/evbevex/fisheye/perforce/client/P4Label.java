/*
 * Holds a label's name, fixed at construction, and two times that callers set afterwards; both
 * times are 0 until set. toString gives the bare name.
 */
package com.evbevex.fisheye.perforce.client;

/**
 * A p4 label, with when it was last updated and accessed (milliseconds).
 */
public class P4Label {

    private final String name;
    private long updateTime;
    private long accessTime;

    public P4Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    @Override
    public String toString() {
        return name;
    }
}
