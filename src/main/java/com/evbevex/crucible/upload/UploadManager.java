package com.evbevex.crucible.upload;

import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

import org.hibernate.Session;

public class UploadManager {
    private static final String UPLOAD_DIR_NAME = "data/uploads";

    /**
     * Returns the directory where uploads are stored. The directory will be created if not exists.
     *
     * @return File representing the directory where uploads are stored.
     */
    public static File getUploadDir() {
        File dir = new File(AppConfig.getVarDir(), UPLOAD_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // This check also catches a plain file sitting at this path. The failure is only logged
        // and the path is returned anyway, so callers learn of it when they try to create files
        // inside.
        if (!dir.isDirectory()) {
            Logs.APP_LOG.warn("Could not create upload directory: " + dir);
        }
        return dir;
    }

    private static void saveItemFile(UploadItem item, String content) throws IOException {
        File newFile = createFileForUploadItem(item);

        IOHelper.copyStringToFile(content, item.getCharset(), newFile);
    }

    private static void saveItemFile(UploadItem item, byte[] content) throws IOException {
        File newFile = createFileForUploadItem(item);

        InputStream in = new ByteArrayInputStream(content);

        IOHelper.copyStream(in, newFile);

    }

    private static void saveItemFile(UploadItem item, InputStream content) throws IOException {
        File newFile = createFileForUploadItem(item);

        IOHelper.copyStream(content, newFile);
    }

    private static File createFileForUploadItem(UploadItem item) throws IOException {
        File newFile = getItemFile(item);
        File dir = newFile.getParentFile();
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead of by its result. Unlike getUploadDir, a failure here throws, since
        // the item file cannot be written without the directory.
        dir.mkdirs();
        if (!dir.isDirectory()) {
            Logs.APP_LOG.error("Could not create upload directory: " + dir);
            throw new IOException("Could not create directory to store upload.");
        }
        return newFile;
    }

    // converts an id to a directory path built from pairs of its digits: 7890905 -> 07/89/09
    static String storageDirName(int id) {
        // Dropping the last pair of digits below means ids that differ only in their final two
        // digits share a directory, so no leaf directory holds more than 100 item files.
        StringBuffer b = new StringBuffer();
        StringUtil.pad(b, id, 6);

        // we're gonna pair up digits, so there need to be an even number of them
        if (b.length() % 2 != 0) {
            b.insert(0, '0');
        }

        // get rid of the last pair of digits and put a path separator between the
        // remaining pairs:  792004 -> 79/20
        b.delete(b.length() - 2, b.length()); // get rid of the last two digits
        // Separators are inserted from right to left so that each insertion does not shift the
        // positions still to be visited. Stopping at 2 keeps a separator from being placed before
        // the first pair. Continuing the example, "078909" gets a slash at 4 and then at 2, giving
        // "07/89/09".
        for (int pos = b.length() - 2; pos >= 2; pos -= 2) {
            b.insert(pos, '/');
        }

        return b.toString();
    }

    /**
     * Get the uploaded item file.
     *
     * @param ui the upload item
     * @return the File that contains the upload data.
     */
    public static File getItemFile(UploadItem ui) {
        // getId() is unboxed to int here, so calling this on an item that has no id yet throws
        // NullPointerException.
        int id = ui.getId();

        File dir = new File(getUploadDir(), storageDirName(id));
        return new File(dir, id + ".dat");
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Create an upload item from an existing file.
     *
     * @param user        user creating the item
     * @param filename    the name to give the file, if null file.getName() is used instead
     * @param file        the file to upload
     * @param contentType the mime type of the contents of the file
     * @param description the description of the item
     * @param charset     the character set of the data, if handled as text
     * @return the created upload item
     * @throws IOException
     */
    public static UploadItem createUploadItem(User user, String filename, File file, String contentType, String description, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // A null filename falls back to the file's own name. The stream opened here is closed
            // here, whether or not the upload succeeds.
            return createUploadItem(user, (filename == null) ? file.getName() : filename, in, contentType, description, charset);
        } finally {
            IOHelper.close(in);
        }
    }

    /**
     * Create an upload item from an input stream.
     *
     * @param user        user creating the item
     * @param filename    the name to give the file
     * @param file        the stream to upload
     * @param contentType the mime type of the contents of the file
     * @param description the description of the item
     * @param charset     the character set of the data, if handled as text
     * @return the created upload item
     * @throws IOException
     */
    public static UploadItem createUploadItem(User user, String filename, InputStream file, String contentType, String description, String charset) throws IOException {
        UploadItem ui = makeUploadItem(user, filename, contentType, description, charset);

        saveItemFile(ui, file);

        return ui;
    }

    /**
     * Create an upload item from file data.
     *
     * @param user user creating the item
     * @param file the file data to upload
     * @return the created upload item
     * @throws IOException
     */
    public static UploadItem createUploadItem(User user, FileData file) throws IOException {
        // With no charset given, the platform default is recorded and later used for the item.
        UploadItem ui = makeUploadItem(user, file.getName(), file.getContentType(), file.getDescription(), file.getCharSet() == null ? Charset.defaultCharset().name() : file.getCharSet());

        File newFile = createFileForUploadItem(ui);

        OutputStream out = new FileOutputStream(newFile);
        try {
            file.getContents(out);
        } finally {
            IOHelper.close(out);
        }
        return ui;
    }

    public static UploadItem createUploadItem(User user, String filename, String content, String contentType, String description) throws IOException {
        // String content is always recorded as UTF-8, and saveItemFile encodes with the item's
        // charset, so the stored bytes match the charset readers will use.
        UploadItem ui = makeUploadItem(user, filename, contentType, description, "UTF-8");

        saveItemFile(ui, content);

        return ui;
    }

    /**
     * Create an upload item from content in memory.
     *
     * @param user        user creating the item
     * @param filename    the name to give the file
     * @param content     the byte array to upload
     * @param contentType the mime type of the contents of the file
     * @param description the description of the item
     * @param charset     the character set of the data, if handled as text
     * @return the created upload item
     * @throws IOException
     */
    public static UploadItem createUploadItem(User user, String filename, byte[] content, String contentType, String description, String charset) throws IOException {
        UploadItem ui = makeUploadItem(user, filename, contentType, description, charset);

        saveItemFile(ui, content);

        return ui;
    }

    private static UploadItem makeUploadItem(User user, String filename, String contentType, String description, String charset) {
        UploadItem ui = new UploadItem(user, description);

        // The item is saved before any file is written because the file path is derived from the
        // id that saving assigns. The setters after it still reach the database, since the item is
        // now persistent in the session.
        session().save(ui);

        ui.setOriginalName(filename);
        ui.setOriginalContentType(contentType);
        ui.setCharset(charset);
        return ui;
    }

    /**
     * Finds the UploadItem for the database id provided.
     *
     * @param id the database id to find.
     * @return the UploadItem if found. null otherwise.
     */
    public static UploadItem getItemById(Integer id) {
        return (UploadItem) session().get(UploadItem.class, id);
    }

    /**
     * Deletes the given UploadItem from the database and deletes its file.
     *
     * @param uploadItem the UploadItem to delete.
     */
    public static void deleteUpload(UploadItem uploadItem) {
        IOHelper.deleteFile(getItemFile(uploadItem));
        session().delete(uploadItem);
    }

    /**
     * Returns the FileRevisionExtraInfo for the given review and uploaded file path.
     *
     * @param review the review to search
     * @param path   the path to find revision info for
     * @return the found FileRevisionExtraInfo. null otherwise.
     */
    public static FileRevisionExtraInfo getFrxForPath(Review review, String path) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            CrucibleRevision rev = frx.getFileRevision();
            // Uploaded revisions are identified by the source name "UPLOAD:" followed by the
            // review id, together with the path. The first matching frx is returned.
            if (rev.getSourceName().equals("UPLOAD:" + review.getId()) && rev.getPath().equals(path)) {
                return frx;
            }
        }
        return null;
    }

    /**
     * Returns a representation of an upload item aimed at representing the "fromFile" box in the review UI.
     *
     * @param fromUi             The UploadItem to base the box on.
     * @param author             Username of the action creator.
     * @param fromUploadFileName Name of the "fromFile" upload file.
     * @param description        Description of the action.
     * @param contentType        Content type of the "fromFile".
     * @param frx                The FileRevisionExtraInfo to base the box on.
     * @return The FileRevisionInfo created.
     */
    public static FileRevisionInfo getFromFRI(UploadItem fromUi, String author, String fromUploadFileName, String description, String contentType, FileRevisionExtraInfo frx) {
        // Display numbers continue after the revisions the frx already holds. An frx with 2
        // revisions gives "3", and a file with no frx starts at "1".
        int displayRevisionNumber = 1;
        if (frx != null) {
            displayRevisionNumber += frx.getCrucibleRevisions().size();
        }
        String displayRevision = String.valueOf(displayRevisionNumber);

        // The binary flag is the negation of isText, so a file that cannot be read is shown as
        // binary.
        return new FileRevisionInfo(null,
                null,
                fromUi.getId().toString(),
                displayRevision,
                author,
                fromUploadFileName,
                new Date(),
                description,
                false,
                !isText(contentType, fromUi.getItemFile()),
                false,
                true,
                true,
                false,
                false,
                false,
                null,
                null,
                false);
    }

    /**
     * Returns a representation of an upload item aimed at representing the "toFile" box in the review UI.
     *
     * @param toUi             The UploadItem to base the box on.
     * @param fromRev          Optional. The CrucibleRevision of the "from" source.
     * @param author           Username of the action creator.
     * @param toUploadFileName Name of the "toFile" upload file.
     * @param description      Description of the action.
     * @param contentType      Content type of the "toFile".
     * @param frx              The FileRevisionExtraInfo to base the box on.
     * @return The FileRevisionInfo created.
     */
    public static FileRevisionInfo getToFRI(UploadItem toUi, CrucibleRevision fromRev, String author, String toUploadFileName, String description, String contentType, FileRevisionExtraInfo frx) {
        int displayRevisionNumber = 1;
        if (frx != null) {
            displayRevisionNumber += frx.getCrucibleRevisions().size();
        }
        int offset = 0;
        if (fromRev != null) {
            // When the from revision is not already one of this frx's revisions, the from box
            // takes the next number itself, so this box is numbered one past it. With an frx
            // holding 2 revisions and a new fromRev, the from box is "3" and this one is "4". With
            // no frx and a fromRev, this one is "2".
            if(frx == null || !frx.getCrucibleRevisions().contains(fromRev)) {
                offset++;
            }
        }
        displayRevisionNumber += offset;
        String displayRevision = String.valueOf(displayRevisionNumber);

        return new FileRevisionInfo(null,
                fromRev == null ? null : fromRev.getRevInfoKey(),
                toUi.getId().toString(),
                displayRevision,
                author,
                toUploadFileName,
                new Date(),
                description,
                false,
                !isText(contentType, toUi.getItemFile()),
                false,
                true,
                fromRev == null,
                fromRev != null,
                false,
                false,
                null,
                null,
                false);
    }

    /**
     * A read error is logged and reported as not text, rather than failing the caller.
     */
    private static boolean isText(String contentType, File file) {
        try {
            return StringUtil.isText(contentType, file);
        } catch (IOException e) {
            Logs.APP_LOG.error("problem reading upload item file.", e);
            return false;
        }
    }
}
