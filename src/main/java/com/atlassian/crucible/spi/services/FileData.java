package com.atlassian.crucible.spi.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file to upload into a review: name, description, content type, charset (null for the
 * platform default) and contents.
 */
public class FileData {
    private final String name;
    private final String description;
    private final String contentType;
    private final String charSet;
    private final InputStream contents;

    public FileData(String name, String description, String contentType, String charSet, InputStream contents) {
        this.name = name;
        this.description = description;
        this.contentType = contentType;
        this.charSet = charSet;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCharSet() {
        return charSet;
    }

    /**
     * Copies the contents to the given stream.
     */
    public void getContents(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = contents.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
