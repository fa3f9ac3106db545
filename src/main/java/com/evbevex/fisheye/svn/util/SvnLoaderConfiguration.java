package com.evbevex.fisheye.svn.util;

/**
 * Where the Subversion client library in use was loaded from, as the server settings pages show
 * it.
 */
public class SvnLoaderConfiguration {

    private final String javaHlLocation;
    private final String nativeLibrary;
    private final boolean loaded;

    /** The Subversion settings were edited since the start: they apply after a restart. */
    private static volatile boolean changed;

    public SvnLoaderConfiguration(String javaHlLocation, String nativeLibrary, boolean loaded) {
        this.javaHlLocation = javaHlLocation;
        this.nativeLibrary = nativeLibrary;
        this.loaded = loaded;
    }

    /**
     * The jar or folder the client classes came from; null when they are not on the class path.
     */
    public String getJavaHlLocation() {
        return javaHlLocation;
    }

    /**
     * The native library configured for the client, null when none is.
     */
    public String getNativeLibrary() {
        return nativeLibrary;
    }

    /**
     * The library has been loaded and works.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        SvnLoaderConfiguration.changed = changed;
    }
}
