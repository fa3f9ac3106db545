package com.evbevex.crucible.hibernate;

/**
 * The Database version.
 */
@SuppressWarnings("unused")
public class DbVersion {

    /**
     * Both getDatabaseVersion and getVersion return this value, and setVersion never changes it.
     */
    private static int DATABASE_VERSION = 87;
    public static final int DATABASE_VERSION_ID = 1;
    public static final int DATABASE_TIMESTAMP_ID = 2;


    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /**
     * The id is constant, and has the value
     * {@link DbVersion#DATABASE_VERSION_ID}.
     *
     * @return the constant id value, 1.
     */
    public Integer getId() {
        return DATABASE_VERSION_ID;
    }

    private void setId(Integer dummy) {
        // intentionally ignores the value; the id is constant
    }

    /**
     * Get the current version.
     *
     * @return the version number.
     */
    public Integer getVersion() {
        return DATABASE_VERSION;
    }

    /**
     * The value passed in is dropped, so every instance reports the version built in here, not a
     * stored one.
     */
    private void setVersion(Integer dummy) {
        // intentionally ignores the value; the version is constant
    }

}
