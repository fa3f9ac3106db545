/*
 * Reads and writes a Java properties file holding two keys, the cache format version and a serial.
 * createNew stamps the serial with the current time and writes the file at once, readExisting
 * loads it back, and store rewrites the whole file from the fields. Only the version can change
 * after construction, so a caller of setVersion must then call store to persist it.
 */
package com.evbevex.fisheye.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The properties file of a repository's cache: the cache format version and the serial number
 * that tells one cache apart from an earlier one in the same place.
 */
public class RevisionCacheProperties {

    private static final String VERSION = "version";
    private static final String SERIAL = "serial";

    private final File file;
    private int version;
    private long serial;

    private RevisionCacheProperties(File file, int version, long serial) {
        this.file = file;
        this.version = version;
        this.serial = serial;
    }

    /**
     * Writes the properties of a new, empty cache at the given version.
     */
    public static RevisionCacheProperties createNew(File file, int version) throws IOException {
        // The serial is the creation time in milliseconds, so caches created in different
        // milliseconds get different serials.
        RevisionCacheProperties props = new RevisionCacheProperties(file, version, System.currentTimeMillis());
        props.store();
        return props;
    }

    public static RevisionCacheProperties readExisting(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        try {
            // Missing keys read as 0 and surrounding spaces are trimmed; for example "version= 7 "
            // gives 7, while "version=7a" fails to parse.
            return new RevisionCacheProperties(file, Integer.parseInt(p.getProperty(VERSION, "0").trim()),
                    Long.parseLong(p.getProperty(SERIAL, "0").trim()));
        } catch (NumberFormatException e) {
            // A malformed number becomes an IOException naming the file, so callers handle one
            // exception type for unreadable and invalid files.
            throw new IOException("Invalid cache properties in " + file + ": " + e.getMessage());
        }
    }

    public void store() throws IOException {
        Properties p = new Properties();
        p.setProperty(VERSION, Integer.toString(version));
        p.setProperty(SERIAL, Long.toString(serial));
        // FileOutputStream truncates the file first, so the write replaces both keys together.
        OutputStream out = new FileOutputStream(file);
        try {
            p.store(out, "repository cache");
        } finally {
            out.close();
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getSerial() {
        return serial;
    }
}
