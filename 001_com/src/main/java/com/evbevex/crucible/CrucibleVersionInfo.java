package com.evbevex.crucible;

public class CrucibleVersionInfo {
    /**
     * As a compile-time constant, javac inlines it into callers, so changing it requires
     * recompiling them.
     */
    public static final String RELEASE_NUM = "4.5.4";

    public CrucibleVersionInfo() {
    }

    public String getReleaseNum() {
        return RELEASE_NUM;  
    }
}
