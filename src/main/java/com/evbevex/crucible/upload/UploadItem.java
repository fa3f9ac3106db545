/*
 * Holds the record of one uploaded item: the uploader, description, original name, content type,
 * character set, creation time in epoch milliseconds and a deleted flag. Both constructors leave
 * the id null until it is set. The stored content lives in a file that UploadManager locates from
 * the item. getContents re-encodes that file into a temporary UTF-16LE copy and indexes it with a
 * line reader. Both the copy and the reader are handed to the caller's disposer, so they last
 * until it is disposed.
 */
package com.evbevex.crucible.upload;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.Utf16ERandomAccessIoStream;
import com.evbevex.fisheye.util.Disposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * A file uploaded to be reviewed (or a patch): who uploaded it, its original name, type and
 * character set. The content is kept in a file of its own (see {@link UploadManager}).
 */
public class UploadItem {
    private Integer id;
    private User user;
    private String description;
    private String originalName;
    private String originalContentType;
    private String charset;
    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives; zero after the no-arg
     * constructor until setCreateDateTime is called.
     */
    private long createDateTime;
    private boolean deleted = false;

    public UploadItem() {
    }

    public UploadItem(User user, String description) {
        this.user = user;
        this.description = description;
        this.createDateTime = System.currentTimeMillis();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOriginalContentType() {
        return originalContentType;
    }

    public void setOriginalContentType(String originalContentType) {
        this.originalContentType = originalContentType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(long createDateTime) {
        this.createDateTime = createDateTime;
    }

    public Date getCreateDate() {
        // A new Date on each call, so changing it does not change the stored time.
        return new Date(createDateTime);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public File getItemFile() {
        // The path is worked out by UploadManager from this item each time, not kept in a field.
        return UploadManager.getItemFile(this);
    }

    /**
     * Reads the content as lines, decoded with the item's character set (UTF-8 if none). The
     * disposer removes the temporary copy.
     *
     * @throws FileNotFoundException if the stored file has gone
     */
    public IndexedLineReader getContents(Disposer disposer) throws IOException {
        File itemFile = getItemFile();
        // isFile is also false for a directory, which is reported the same way as a missing file.
        if (!itemFile.isFile()) {
            throw new FileNotFoundException(itemFile.getPath());
        }
        File decoded = disposer.newDisposedTmpFile();
        // The target encoding is the one the reader stream below reads, so the two must stay in
        // step.
        IOHelper.translateEncodings(itemFile, charset == null ? "UTF-8" : charset, decoded, Utf16ERandomAccessIoStream.UTF_16LE);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(new BufferedRandomAccessInputStream(decoded)));
        // The reader is registered with the disposer, so it is closed along with the temporary
        // file and must not be used after disposal.
        disposer.add(reader);
        return reader;
    }
}
