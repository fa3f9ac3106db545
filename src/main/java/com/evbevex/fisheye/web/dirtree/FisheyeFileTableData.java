/*
 * Builds the rows of a directory listing for the repository explorer. Subdirectories come first,
 * then files, all behind the FileOrDirectory interface so one table can show both kinds. Each
 * directory row is filled in while a DirTreeCache calculation is running. Its emptiness comes from
 * the calculation context, its hidden flag from the configured glob patterns, and its
 * latest-change data from the directory's subtree date range. File rows read their data from the
 * file's latest revision each time a getter is called. Values that are missing show as DASH for
 * directories and as an empty string or null for files.
 */
package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.RevisionDateRange;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FisheyeFileTableData {

    private final FisheyeRepositoryExplorer explorer;
    private final Path currentDirectory;
    private final PathFilterFactory.PathFilter pathFilter;

    public static class TarballData {

        private final String fileName;

        public TarballData(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Row for one file. It holds only the explorer's file info and the hidden flag. Every getter
     * re-reads the latest revision, and a null revision gives "", null or false.
     */
    private static class TableFileData implements FileOrDirectory {
        private final FisheyeRepositoryExplorer.FisheyeFileExplorerInfo file;
        private final boolean hidden;

        public TableFileData(FisheyeRepositoryExplorer.FisheyeFileExplorerInfo file, boolean hidden) {
            this.file = file;
            this.hidden = hidden;
        }

        public boolean isFile() {
            return true;
        }

        public String getType() {
            return "file";
        }

        public String getName() {
            return file.getPath().getName();
        }

        /**
         * Falls back to an empty string, not DASH, when the file has no latest revision.
         */
        public String getRevision() {
            final FileRevision revision = file.getLatestRevision();
            return revision == null ? "" : revision.getRevision();
        }

        public String getDisplayRevision() {
            final FileRevision revision = file.getLatestRevision();
            return revision == null ? "" : revision.getDisplayRevision();
        }

        public Date getDate() {
            final FileRevision revision = file.getLatestRevision();
            // The revision's date is a long timestamp, so a new Date is built on each call.
            return revision == null ? null : new Date(revision.getDate());
        }

        public String getAuthor() {
            final FileRevision revision = file.getLatestRevision();
            return revision == null ? "" : revision.getAuthor();
        }

        /**
         * True only when the author is null or exactly DASH.
         */
        public boolean isAuthorEmpty() {
            return !(getAuthor() != null && !getAuthor().equals(DASH));
        }

        public Path getPath() {
            return file.getPath();
        }

        public String getChangesetId() {
            final FileRevision revision = file.getLatestRevision();
            return revision == null ? "" : revision.getDisplayCSID();
        }

        public boolean isChangesetIdEmpty() {
            // Calls getChangesetId twice, and each call reads the latest revision again.
            return getChangesetId() == null || getChangesetId().equals(DASH);
        }

        public boolean isDeleted() {
            final FileRevision revision = file.getLatestRevision();
            return revision != null && revision.isDead();
        }

        public boolean isEmptyDir() {
            return false;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isBinary() {
            final FileRevision revision = file.getLatestRevision();
            return revision != null && revision.isBinary();
        }

        public boolean isOversize() {
            final FileRevision revision = file.getLatestRevision();
            return revision != null && revision.isOversize();
        }

        public boolean isRevisionIsChangeset() {
            final FileRevision revision = file.getLatestRevision();
            return revision != null && revision.isRevisionChangesetId();
        }
    }

    /**
     * Row for one subdirectory. Unlike TableFileData, it copies every value when it is built, so
     * later changes to revisions do not show in an existing row.
     */
    private static class TableDirData implements FileOrDirectory {
        private final Path path;
        private final boolean empty;
        private final boolean hidden;
        private final Date date;
        private final String author;
        private final String revision;
        private final String displayRevision;
        private final String changesetId;
        private final boolean revisionIsChangeset;

        private TableDirData(Path path, boolean empty, boolean hidden, Date date, String author, String revision, String displayRevision, String changesetId, boolean revisionIsChangeset) {
            this.path = path;
            this.empty = empty;
            this.hidden = hidden;
            this.date = date;
            this.author = author;
            this.revision = revision;
            this.displayRevision = displayRevision;
            this.changesetId = changesetId;
            this.revisionIsChangeset = revisionIsChangeset;
        }

        public boolean isFile() {
            return false;
        }

        public String getType() {
            return "directory";
        }

        public String getName() {
            return path.getName();
        }

        public String getRevision() {
            return revision;
        }

        public String getDisplayRevision() {
            return displayRevision;
        }

        public Date getDate() {
            return date;
        }

        public String getAuthor() {
            return author;
        }

        public boolean isAuthorEmpty() {
            return !(author != null && !author.equals(DASH));
        }

        public Path getPath() {
            return path;
        }

        public String getChangesetId() {
            return changesetId;
        }

        public boolean isChangesetIdEmpty() {
            return getChangesetId() == null || getChangesetId().equals(DASH);
        }

        public boolean isDeleted() {
            return false;
        }

        public boolean isEmptyDir() {
            return empty;
        }

        public boolean isBinary() {
            return false;
        }

        public boolean isOversize() {
            return false;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isRevisionIsChangeset() {
            return revisionIsChangeset;
        }

        /**
         * Collects a directory row's values. Text fields start as DASH and date starts as null, so
         * a directory with no revision data still shows dashes.
         */
        static class Builder {
            boolean empty;
            boolean hidden;
            String revision = DASH;
            String displayRevision = DASH;
            Date date;
            String author = DASH;
            Path path;
            String changesetId = DASH;
            boolean revisionIsChangeset = false;

            Builder(Path path) {this.path = path;}

            Builder empty(boolean empty) {
                this.empty = empty;
                return this;
            }

            Builder hidden(boolean hidden) {
                this.hidden = hidden;
                return this;
            }

            /**
             * Sets only the date. It is used when the subtree has a date range but no max
             * revision, and the text fields keep their DASH defaults.
             */
            Builder date(Date date) {
                this.date = date;
                return this;
            }

            /**
             * A null revision leaves every default in place. A non-null one overwrites date,
             * author, revisions and changeset id together, replacing any date set earlier.
             */
            Builder fileRevision(FileRevision fileRevision) {
                if (fileRevision != null) {
                    date = fileRevision.getDateValue();
                    author = fileRevision.getAuthor();
                    revision = fileRevision.getRevision();
                    displayRevision = fileRevision.getDisplayRevision();
                    changesetId = fileRevision.getDisplayCSID();
                    revisionIsChangeset = fileRevision.isRevisionChangesetId();
                }
                return this;
            }

            TableDirData build() {
                return new TableDirData(path, empty, hidden, date, author, revision, displayRevision, changesetId, revisionIsChangeset);
            }
        }
    }

    /**
     * Common view of a table row, implemented by both file and directory rows. DASH is the
     * placeholder that the isAuthorEmpty and isChangesetIdEmpty checks look for.
     */
    public interface FileOrDirectory {
        static final String DASH = "-";

        boolean isFile();

        String getType();

        String getName();

        String getRevision();

        String getDisplayRevision();

        Date getDate();

        String getAuthor();

        boolean isAuthorEmpty();

        Path getPath();

        String getChangesetId();

        boolean isChangesetIdEmpty();

        boolean isDeleted();

        boolean isEmptyDir();

        boolean isHidden();

        boolean isBinary();

        boolean isOversize();

        boolean isRevisionIsChangeset();
    }


    public FisheyeFileTableData(FisheyeRepositoryExplorer explorer, Path currentDirectory) {
        this.explorer = explorer;
        this.currentDirectory = currentDirectory;
        pathFilter = PathFilterFactory.getPathFilter(explorer.getEngine(), explorer.wb);
    }

    /**
     * Returns subdirectories first, in listDirs order, followed by files in getFiles order. The
     * hide patterns are read once and reused for every row.
     */
    public List<FileOrDirectory> getFilesAndDirectories() throws DbException {
        final List<FileOrDirectory> l = new ArrayList<FileOrDirectory>();
        final List<AntGlob> hideDirectoryPatterns = explorer.getEngine().getCfg().getHideDirectoryPatterns();

        // Rows are filled inside the visitor so the emptiness check can use the calculation
        // context; the list is complete only after calculateWith returns.
        explorer.getEngine().getDirTreeCache().calculateWith(explorer.wb, new DirTreeCache.Visitor() {
            public void visit(DirTreeCache.Context calc) throws DbException {
                for (Path p : explorer.cRep.listDirs(currentDirectory)) {
                    final TableDirData.Builder builder = new TableDirData.Builder(p)
                            .empty(isPathEmptyOfFiles(p, calc))
                            .hidden(isHidden(p, hideDirectoryPatterns));
                    // A directory with no DirInfo gets a row with only its emptiness and hidden
                    // flags set, and every other field keeps its DASH or null default.
                    final DirInfo dirInfo = explorer.cRep.findDirInfo(p);
                    if (dirInfo != null) {
                        final RevisionDateRange subTreeDateRange = dirInfo.getSubTreeDateRange();
                        // Prefers the subtree's newest revision, whose full details are loaded
                        // from the repository. If there is none, a date range still supplies the
                        // max date, and otherwise the date stays unset.
                        if (subTreeDateRange.hasMaxRevisionInfo()) {
                            builder.fileRevision(explorer.cRep.getFileRevision(subTreeDateRange.getMaxRevId(), true));
                        } else if (subTreeDateRange.hasMinMax()) {
                            builder.date(new Date(subTreeDateRange.getMax()));
                        }
                    }
                    l.add(builder.build());
                }
                for (FisheyeRepositoryExplorer.FisheyeFileExplorerInfo file : explorer.getFiles()) {
                    if (pathFilter != null) {
                        // The filter is asked about the directory being listed. When it says to
                        // ignore that directory, every file row is skipped.
                        if (pathFilter.shouldIgnore(currentDirectory)) {
                            continue;
                        }
                    }
                    l.add(new TableFileData(file, isHidden(file.getPath(), hideDirectoryPatterns))); //todo cache isHidden
                }
            }

            private boolean isPathEmptyOfFiles(Path p, DirTreeCache.Context calc) {
                return calc.isEmptyOfFiles(p);
            }
        });
        return l;
    }

    /**
     * A path is hidden when its string form matches any configured glob. The search stops at the
     * first match, and an empty pattern list hides nothing.
     */
    private boolean isHidden(Path p, List<AntGlob> hideDirectoryPatterns) {
        if (hideDirectoryPatterns.isEmpty()) {
            return false;
        }

        for (AntGlob glob : hideDirectoryPatterns) {
            if (glob.matches(p.toString())) {
                return true;
            }
        }

        return false;
    }


    public String getRepName() {
        return explorer.getRepName();
    }

    public Path getPath() {
        return currentDirectory;
    }
}
