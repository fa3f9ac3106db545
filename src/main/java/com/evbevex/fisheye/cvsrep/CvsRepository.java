/*
 * Maps repository paths onto a folder of RCS files, so that callers can list folders and files,
 * find a file's RCS file and read its revisions. A removed file's RCS file may sit in the "Attic"
 * folder beside the live ones. Listings collect names into a TreeSet, so they come back sorted
 * with each name once, even when a name appears in both the folder and its Attic. Revisions are
 * read through a ChangeTree opened per call, and its file stream is closed in a finally block.
 * Text revisions also get keyword expansion, taken from the caller or from the RCS file's own
 * expand setting.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A CVS repository read straight from its folder: one RCS file ("name,v") per file, files that
 * were removed from the head kept in an "Attic" folder beside them.
 */
public class CvsRepository {

    private static final String RCS_SUFFIX = ",v";
    private static final String ATTIC = "Attic";

    private final String name;
    private final File dir;
    private final Charset charset;

    public CvsRepository(String name, File dir, Charset charset) {
        this.name = name;
        this.dir = dir;
        this.charset = charset;
    }

    public String getName() {
        return name;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * The root path maps to the repository folder itself, and any other path is resolved against
     * it by its path string.
     */
    private File folder(Path path) {
        return path.isRoot() ? dir : new File(dir, path.getPath());
    }

    public boolean isDir(Path path) {
        return folder(path).isDirectory();
    }

    /**
     * The sub folders, without the Attic and CVS's own folders.
     */
    public Path[] listDirs(Path path) {
        TreeSet<String> names = new TreeSet<String>();
        File[] files = folder(path).listFiles();
        if (files != null) {
            for (File file : files) {
                String n = file.getName();
                // Attic is left out because listFiles already lists its files under the parent
                // folder. CVS folders are skipped at any depth, CVSROOT only at the root.
                if (file.isDirectory() && !ATTIC.equals(n) && !"CVS".equals(n) && !(path.isRoot() && "CVSROOT".equals(n))) {
                    names.add(n);
                }
            }
        }
        return toPaths(path, names);
    }

    /**
     * The files of the folder, removed ones (in the Attic) included.
     */
    public Path[] listFiles(Path path) {
        TreeSet<String> names = new TreeSet<String>();
        addRcsFiles(folder(path), names);
        // A missing Attic is harmless: listFiles on it gives null, which addRcsFiles skips.
        addRcsFiles(new File(folder(path), ATTIC), names);
        return toPaths(path, names);
    }

    private static void addRcsFiles(File folder, TreeSet<String> names) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files ending in ",v" count, so other files in the folder are not
                // listed.
                if (file.isFile() && file.getName().endsWith(RCS_SUFFIX)) {
                    // The suffix is cut off, e.g. "A.java,v" gives "A.java".
                    names.add(file.getName().substring(0, file.getName().length() - RCS_SUFFIX.length()));
                }
            }
        }
    }

    private static Path[] toPaths(Path parent, TreeSet<String> names) {
        List<Path> paths = new ArrayList<Path>(names.size());
        for (String n : names) {
            paths.add(new Path(parent, n));
        }
        return paths.toArray(new Path[paths.size()]);
    }

    /**
     * The RCS file of a file, in its folder or in the Attic.
     */
    public File getFilesystemFileForPath(Path path) throws FileNotFoundException {
        // The live location is tried first, so when both it and an Attic copy exist, the live one
        // is returned.
        File rcs = new File(dir, path.getPath() + RCS_SUFFIX);
        if (rcs.isFile()) {
            return rcs;
        }
        Path parent = path.getParent();
        // A path with no parent uses the Attic directly under the repository folder.
        File attic = new File(new File(parent == null ? dir : folder(parent), ATTIC), path.getName() + RCS_SUFFIX);
        if (attic.isFile()) {
            return attic;
        }
        throw new FileNotFoundException("No RCS file for " + path + " in " + dir);
    }

    public RcsFileHistoryFactory.Result getFileHistory(Path path) throws IOException, RCSParser.ParseException {
        return RcsFileHistoryFactory.create(path, getFilesystemFileForPath(path), charset);
    }

    /**
     * Writes a revision's text with its keywords expanded.
     *
     * @param expansion the mode asked for; null for the file's own
     */
    public void getTextRevision(Path path, String revision, KeywordExpansion.KeywordExpansionInfo info, OutputStream out,
                                KeywordExpansion expansion) throws IOException, RCSParser.ParseException {
        File rcs = getFilesystemFileForPath(path);
        KeywordExpansion mode = expansion;
        if (mode == null) {
            // The file is parsed without texts only to read its expand setting. No setting means
            // kv.
            String fileMode = RCSParser.parse(rcs, false).getExpand();
            mode = fileMode == null ? KeywordExpansion.KFLAG_KV : KeywordExpansion.parse(fileMode);
        }
        ChangeTree tree = new ChangeTree(rcs, charset);
        try {
            for (String line : tree.getLines(new Revision(revision))) {
                // Each char of the line is taken as one byte and then decoded with the repository
                // charset. For UTF-8, the bytes C3 A9 arrive as two chars and become "é", so
                // keywords are matched and filled in on real text before the line is encoded
                // again.
                String text = new String(line.getBytes("ISO-8859-1"), charset);
                out.write(mode.expand(text, info).getBytes(charset));
            }
        } finally {
            // This runs even when a write fails, so a failed request does not leave the RCS file
            // open.
            tree.closeFileStream();
        }
    }

    /**
     * Writes a revision's bytes as stored.
     */
    public void getBinaryRevision(Path path, String revision, OutputStream out) throws IOException, RCSParser.ParseException {
        ChangeTree tree = new ChangeTree(getFilesystemFileForPath(path), charset);
        try {
            for (String line : tree.getLines(new Revision(revision))) {
                // The bytes are written back one per char, with no charset decoding and no keyword
                // expansion.
                out.write(line.getBytes("ISO-8859-1"));
            }
        } finally {
            tree.closeFileStream();
        }
    }

    @Override
    public String toString() {
        return name + " (" + dir + ")";
    }
}
