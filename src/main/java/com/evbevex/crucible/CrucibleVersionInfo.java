package com.evbevex.crucible;

/**
 * This class provides version information for Crucible.
 */
public class CrucibleVersionInfo {
    /**
     * Compile-time constant, so referencing classes inline it when compiled.
     */
    public static final String RELEASE_NUM = "3.5.2";

    public String getReleaseNum() {
        return RELEASE_NUM;
    }
}
