/*
 * Serves file revisions that come from uploaded patches instead of a repository. Each revision is
 * resolved to its Patch, and a PatchDiff is built from it; both are memoised in per-instance maps.
 * If the patch names an anchor source and its from-revision carries ANCHORED_REV and ANCHORED_PATH
 * details, full file content is read from that source, and the to-side is rebuilt by replaying the
 * patch sections over it. Without a usable anchor, content comes from the patch's own lines, which
 * works only when the diff has exactly one section. History, search, branch and ancestry queries
 * mostly answer null or false.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchDiff;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.diff.patchDiff.PatchSectionView;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.Section;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.Utf16ERandomAccessIoStream;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

public class PatchSource extends Source {
    private EffectiveUserProvider effectiveUserProvider;
    private SourceFactory sourceFactory;

    /**
     * PatchDiffs keyed by revision id and never evicted, so a diff built once is reused for the
     * lifetime of this source instance.
     */
    private Map<Integer, PatchDiff> patchDiffCache = new HashMap<Integer, PatchDiff>();
    /**
     * Anchor lookups keyed by revision. A null result is stored as well, so containsKey, not a
     * null check, decides whether the lookup already ran.
     */
    private Map<CrucibleRevision, CrucibleRevision> anchoredRevisions = new HashMap<CrucibleRevision, CrucibleRevision>();
    /**
     * Patch lookups keyed by revision. When PatchManager finds no patch, null is cached, so the
     * database is not queried again for that revision.
     */
    private Map<CrucibleRevision, Patch> filePatchCache = new HashMap<CrucibleRevision, Patch>();

    public PatchSource(String sourceName, ContentManager contentManager, NotificationManager notificationManager, CommentManager commentManager, EffectiveUserProvider effectiveUserProvider, SourceFactory sourceFactory) {
        super(sourceName, contentManager, notificationManager, commentManager);
        this.sourceFactory = sourceFactory;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    public boolean isAvailableGivenLicense(LicenseInfo license) {
        // Patch sources are offered only under a licence that reports isCrucible.
        return license.isCrucible();
    }

    public PatchDiff getDiff(FileRevisionExtraInfo frx) {
        return getDiff(frx.getFileRevision());
    }

    public PatchDiff getDiff(CrucibleRevision crucibleRevision) {
        // Builds the PatchDiff lazily and picks the syntax definition by the revision's file name.
        // A null patch from findPatch is passed to PatchDiff unchanged.
        if (!patchDiffCache.containsKey(crucibleRevision.getId())) {
            Patch patch = findPatch(crucibleRevision);
            SyntaxDefinition syntaxDefinition = AppConfig.getsConfig().getSyntaxDefinitions().getSyntaxDefinitionForFile(crucibleRevision.getFileName());
            patchDiffCache.put(crucibleRevision.getId(), new PatchDiff(crucibleRevision, patch, syntaxDefinition));
        }
        return patchDiffCache.get(crucibleRevision.getId());
    }


    // -----------------------------------------------------
    // Basic source methods

    public boolean isAvailable() {
        return true;
    }

    public boolean isAuthorized() {
        return true;
    }

    public boolean isAnySuccessorRevisions(CrucibleRevision fr) {
        return false;
    }

    public String getLatestRevIdent(CrucibleRevision fr) {
        return fr.getRevision();
    }

    public String getChangeSetId(CrucibleRevision crucibleRevision) {
        Patch p = findPatch(crucibleRevision);
        // The change set id is the patch id as a string, so every revision taken from one patch
        // shares it.
        return p == null ? null : p.getId().toString();
    }

    public HunkList getHunkList(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception {
        // Without full content on both sides, hunks can only be computed when each side's diff has
        // exactly one section. Any other count returns null. The to side is checked before the
        // from side.
        if (!hasFullContent(fromFr) || !hasFullContent(toFr)) {
            PatchDiff diff = getDiff(toFr);
            List<PatchSectionView> sects = diff.getSectionViews(-1);
            if (sects.size() != 1) return null;
            diff = getDiff(fromFr);
            sects = diff.getSectionViews(-1);
            if (sects.size() != 1) return null;
        }
        return super.getHunkList(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
    }

    public DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception {
        // Prefers the repository-style printer from the superclass when the to side has full
        // content. A PatchException there is only logged, and control drops through to the
        // patch-section printer.
        if (hasFullContent(toFr)) {
            try {
                return super.getDiffPrinter(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
            } catch (PatchException e) {
                // the anchored content could not be used; fall back to the patch sections
                Logs.APP_LOG.debug("Failed to get content for anchored patch", e);
            }
        }
        // The fallback printer is built from the patch sections with the requested context. fromFr
        // may be null, for example for a new file, and then the from-side name, path and revision
        // in DiffInfo are null.
        return new DiffPrinter(new ArrayList<PatchSectionView>(getDiff(toFr).getSectionViews(context)),
                new DiffInfo(getName(),
                        fromFr == null ? null : fromFr.getFileName(),
                        fromFr == null ? null : fromFr.getPath(),
                        fromFr == null ? null : fromFr.getRevision(),
                        toFr.getPath(),
                        toFr.getRevision()), diffOpts);
    }

    /**
     * Returns true if we can show the full contents of the provided revision, patch or not.
     */
    public boolean hasFullContent(CrucibleRevision rev) throws IOException {
        // An added file's whole content is in the patch, so it counts as full content even without
        // an anchor.
        return isAnchoredFRX(rev) || rev.isAdded();
    }

    public boolean isAnchoredFRX(CrucibleRevision fr) throws IOException {
        return getFileAnchor(contentManager, fr) != null;
    }

    public Blame getBlame(CrucibleRevision toRevision, int lineCount) throws Exception {
        return null;
    }

    /**
     * Writes the patched file to a disposer-owned temporary file in UTF-16LE and returns a reader
     * over it. For each section it copies the untouched lines up to the section start, checks the
     * from-lines against the known content, then writes the to-lines. Any lines left after the
     * last section are copied at the end. A mismatch, or content that ends early, throws
     * PatchException.
     */
    private IndexedLineReader applyPatchDiff(IndexedLineReader knownContent, PatchDiff diff, Disposer disposer) throws IOException, PatchException {
        File tmpFile = disposer.newDisposedTmpFile();
        Writer out = null;

        try {
            out = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(tmpFile), Utf16ERandomAccessIoStream.UTF_16LE));
            int toOffset = 0;
            for (PatchSectionView patchSectionView : diff.getSectionViews(-1)) {
                Section section = patchSectionView.getSection();
                int catchUpLine = section.getFromStart() != 0 ?
                        section.getFromStart() : section.getToStart() + toOffset;

                // catch up with the patch line numbers
                while (knownContent.getLineNumber() < catchUpLine) {
                    String line = knownContent.readline();
                    // If the known content ends before the section start, copying stops here. The
                    // from-line check below then throws when the section expects from-lines.
                    if (line == null)
                        break;
                    out.write(line);
                }

                // check the known content against the patch's from-lines
                for (int i = 0; i < section.getFromLength(); i++) {
                    // compare without trailing line terminators
                    String repositoryLine = StringUtils.chomp(knownContent.readline());
                    String patchLine = StringUtils.chomp(patchSectionView.getFromLine(section.getFromStart() + i).toString());
                    if (repositoryLine == null || !repositoryLine.equals(patchLine)) {
                        throw new PatchException("Patch did not apply cleanly to FishEye repository at line " + (section.getFromStart() + i + 1));
                    }
                }

                // copy/write out the patched lines
                out.write(patchSectionView.getToLines().toString());

                // Accumulates the net lines removed, which is used to place later sections that
                // have fromStart 0.
                toOffset += section.getFromLength() - section.getToLength();
            }
            // copy out the rest
            for (String line = knownContent.readline(); line != null; line = knownContent.readline())
                out.write(line);
        } finally {
            // Closing in finally releases the writer even when a mismatch aborts the loop. The
            // temporary file itself is removed through the disposer.
            IOHelper.close(out);
        }

        BufferedRandomAccessInputStream ris = new BufferedRandomAccessInputStream(tmpFile);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(ris));
        // Registering the reader with the disposer ties its closing to the caller's disposer
        // rather than to this method.
        disposer.add(reader);
        return reader;
    }

    /**
     * The anchor is used only when one resolves and its source exists and is available. Otherwise
     * the single-section patch fallback below applies.
     */
    public IndexedLineReader getFileContents(CrucibleRevision fr, String kopts, Disposer disposer) throws Exception {
        // try to get the full contents from the anchored source
        CrucibleRevision anchorRev = getFileAnchor(contentManager, fr);
        if (anchorRev != null) {
            Source anchorSource = getAnchoredSource(fr);
            if (anchorSource != null && anchorSource.isAvailable()) {
                PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(fr);
                // The from side is the anchor content unchanged. The to side is that content with
                // this revision's patch replayed over it.
                if (patchRevision.isFrom) {
                    return anchorSource.getFileContents(anchorRev, kopts, disposer);
                } else {
                    IndexedLineReader anchorReader = anchorSource.getFileContents(anchorRev, kopts, disposer);
                    return applyPatchDiff(anchorReader, getDiff(fr), disposer);
                }
            }
        }

        // no usable anchor; fall back to the contents of the patch itself
        PatchDiff diff = getDiff(fr);
        List<PatchSectionView> sects = diff.getSectionViews(-1);
        // Several sections cannot be joined without base content, so only a one-section diff
        // yields file contents.
        if (sects.size() != 1)
            throw new PatchException("Could not get contents for file.");

        File tmpFile = disposer.newDisposedTmpFile();

        PatchSectionView view = sects.get(0);

        // The to-lines are written in UTF-16LE to match the Utf16ERandomAccessIoStream that reads
        // them back.
        IOHelper.copyCharSequenceToFile(view.getToLines(), Utf16ERandomAccessIoStream.UTF_16LE, tmpFile);
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(new BufferedRandomAccessInputStream(tmpFile)));
        disposer.add(reader);
        return reader;
    }

    public Source getAnchoredSource(CrucibleRevision fr) {
        // Resolves the patch first, so a revision with no patch yields no anchored source.
        return getAnchoredSource(findPatch(fr));
    }

    private Source getAnchoredSource(Patch p) {
        String anchorSource = p == null ? null : p.getAnchorSource();
        // A null or empty anchor name means no anchored source. Otherwise the source is looked up
        // through the factory for the current effective principal.
        return StringUtil.nullOrEmpty(anchorSource) ? null : sourceFactory.getSource(anchorSource, effectiveUserProvider.getEffectivePrincipal());
    }

    public CrucibleRevision getFileAnchor(ContentManager contentManager, CrucibleRevision fr) throws IOException {
        if (!anchoredRevisions.containsKey(fr)) {
            // The anchor is always resolved with from set to true, and the result is cached per
            // revision, including null.
            anchoredRevisions.put(fr, getRevisionAnchor(contentManager, fr, true,
                    getAnchoredSource(findPatch(fr))));
        }
        return anchoredRevisions.get(fr);
    }

    /**
     * Finds the repository revision a patch revision is based on. It goes from the patch's
     * DiffRevisionsInfo to the from-revision and reads the ANCHORED_REV and ANCHORED_PATH details
     * from it. Both details must be present, and the content manager then maps them to a revision
     * in the anchor source.
     */
    public CrucibleRevision getRevisionAnchor(ContentManager contentManager, CrucibleRevision fr, boolean from, Source anchorSource) throws IOException {
        // only the from side of the diff is anchored
        try {
            Patch p = findPatch(fr);
            if (!from || p == null || anchorSource == null || !anchorSource.isAvailable())
                return null;
            DiffRevisionsInfo dri = p.getDiffRevisionInfo(fr);
            CrucibleRevision fromFr = dri == null ? null : p.getFromRevisionFromDRI(dri);
            if (fromFr == null)
                return null;

            String anchorRevisionString = fromFr.getDetail("ANCHORED_REV");
            String anchorPath = fromFr.getDetail("ANCHORED_PATH");
            if (anchorRevisionString == null || anchorPath == null)
                return null;

            return contentManager.getCrucibleRevision(anchorSource, anchorPath, anchorRevisionString);
        } catch (NumberFormatException e) {
            // A NumberFormatException during the lookup is treated as having no anchor rather than
            // as an error.
            return null;
        }
    }

    /**
     * Reports whether this revision's patch replays cleanly over a candidate anchor's content. A
     * null candidate or a PatchException gives false. Errors from reading the anchor content
     * propagate. Temporary files go to the thread's Disposer instance.
     */
    public boolean validateAnchorContent(Source anchorSource, CrucibleRevision fr, CrucibleRevision candidateAnchor) throws Exception {
        Disposer disposer = Disposer.threadInstance();
        if (candidateAnchor != null) {
            IndexedLineReader anchorReader = anchorSource.getFileContents(candidateAnchor, "", disposer);
            IndexedLineReader indexedLineReader = null;
            try {
                indexedLineReader = applyPatchDiff(anchorReader, getDiff(fr), disposer);
            } catch (PatchException e) {
                Logs.APP_LOG.debug("Anchor validation failed", e);
            }
            return indexedLineReader != null;
        }
        return false;
    }

    private Patch findPatch(CrucibleRevision fr) {
        // Memoises PatchManager.findPatch per revision, null results included, and is shared by
        // almost every method here.
        if (!filePatchCache.containsKey(fr)) {
            Patch p = PatchManager.findPatch(fr);
            filePatchCache.put(fr, p);
        }
        return filePatchCache.get(fr);
    }

    public String getAnchoredSourceName(CrucibleRevision fr) {
        Patch p = findPatch(fr);
        // Reads the anchor source name straight from the patch without resolving the source, so it
        // does not check that the source exists.
        return p == null ? null : p.getAnchorSource();
    }

    public void copyFile(CrucibleRevision revision, File file) throws Exception {
        Patch patch = findPatch(revision);
        if (patch != null) {
            UploadItem item = patch.getUploadItem();
            // Copies the whole uploaded patch file, not the content of the single file revision.
            IOHelper.copy(item.getItemFile(), file);
            return;
        }
        // Reached only when no patch is recorded for the revision.
        throw new Exception("Could not get contents for file.");
    }

    public Linker getLinker() {
        return AppConfig.getsConfig().getDefaultLinker();
    }

    public List<String> findAuthors(Path path) {
        return null;
    }

    public boolean isAllowsAuthorConstraint() {
        return false;
    }

    public List<String> findBranches(Path path) {
        return null;
    }

    public String getDefaultBranch() {
        return null;
    }

    public boolean isAllowsBranchConstraint() {
        return false;
    }

    public SearchManager getSearchManager() {
        return null;
    }

    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review) {
        return null;
    }

    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb) {
        return null;
    }

    public CrucibleChangeSet getChangeSet(String csid, boolean noSizeCheck) {
        return null;
    }

    public boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        return false;
    }

    public boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent) {
        return false;
    }

    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException {
        return false;
    }

    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException {
        // Revision ordering is not supported for patches, so callers must expect this
        // SourceException.
        throw new SourceException("getInsertIndex() method not supported");
    }

    public boolean isFile(Path path) {
        return false;
    }

    public boolean isDir(Path path) {
        return false;
    }

    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences) {
        return null;
    }

    public boolean isChangesetCapable() {
        return false;
    }

    public boolean isSearchCapable() {
        return false;
    }

    public boolean isStorable() {
        return false;
    }

    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException {
        // Revisions are looked up by this source's name together with the given path and revision
        // string.
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), path, revision);
        if (cruRev == null) {
            throw new FileRevisionException("Patch revision not found: " + path + " " + revision);
        }
        return getFileRevisionInfo(cruRev);
    }

    private FileRevisionInfo getFileRevisionInfo(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            Patch p = findPatch(cruRev);
            DiffRevisionsInfo dri = p.getDiffRevisionInfo(cruRev);
            // A revision string ending in F marks the from, or left, side of the patch.
            boolean from = cruRev.getRevision().endsWith("F");

            Pair<Integer, Integer> lines = getLinesAddedRemoved(cruRev);
            return makeFileRevisionInfo(p, dri, from, lines.getFirst(), lines.getSecond());
        } catch (IOException e) {
            // IOExceptions from building the info are rethrown as FileRevisionException so callers
            // handle a single exception type.
            throw new FileRevisionException(e);
        }
    }

    /**
     * Builds revision metadata from the patch upload: the uploading user, the upload date and the
     * description. The deleted, added, changed, moved and copied flags can be true only on the to
     * side; on the from side they are all false. The from side takes the diff's from-revision
     * name, and the to side takes getToRevisionName(1).
     */
    public static FileRevisionInfo makeFileRevisionInfo(Patch p, DiffRevisionsInfo dri, boolean from, Integer linesAdded, Integer linesRemoved) {
        // if this is from (left side), then diffRevision == null
        RevInfoKey diffRevision = !from && dri.getFromRevisionName() != null ?
                new RevInfoKey(dri.getPath(), dri.getFromRevisionName()) : null;
        return new FileRevisionInfo(null,
                diffRevision,
                new PatchRevision(p, dri, from).toString(),
                from ? dri.getFromRevisionName() : DiffRevisionsInfo.getToRevisionName(1),
                p.getUploadItem().getUser().getUsername(),
                dri.getPath().getPath(),
                p.getUploadItem().getCreateDate(),
                p.getUploadItem().getDescription(),
                !from && dri.isDeleted(),
                false,
                false,
                true,
                !from && dri.isAdded(),
                !from && dri.isChanged(),
                !from && dri.isMoved(),
                !from && dri.isCopied(),
                linesAdded, linesRemoved, false);
    }

    public Pair<Integer, Integer> getLinesAddedRemoved(CrucibleRevision cruRev) throws FileRevisionException {
        try {
            PatchDiff diff = getDiff(cruRev);
            return diff.getLinesAddedRemoved();
        } catch (PatchException e) {
            // The diff's PatchException is wrapped so callers only see FileRevisionException.
            throw new FileRevisionException(e);
        }
    }

    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException {
        return null;
    }

    public Charset getTextEncoding(CrucibleRevision fr) throws SourceException {
        // The charset is the name stored on the upload item. Charset.forName throws for an illegal
        // or unsupported name.
        return Charset.forName(fr.getUploadItem().getCharset());
    }


    public String getDisplayName() {
        // Combines the first patch's original file name, the age of the latest patch and, with two
        // or more patch ids, an iteration count. For example, ids {3, 7} give "name (age ago) - 2
        // iterations". An empty id set makes first() throw NoSuchElementException.
        SortedSet<Integer> patchIds = getPatchIds();
        Patch first = PatchManager.getPatchById(patchIds.first());
        Patch last = PatchManager.getPatchById(patchIds.last());
        String firstPatchName = first.getUploadItem().getOriginalName();
        String lastPatchAge = " (" + DateHelper.age(last.getUploadItem().getCreateDateTime(), new Date().getTime()) + " ago)";
        String patchCount = patchIds.size() > 1 ? " - " + patchIds.size() + " iterations" : "";
        return firstPatchName + lastPatchAge + patchCount;
    }

    public Patch getFirstPatch() {
        // The source name carries the first patch id after a PATCH: prefix. For example, PATCH:42
        // loads patch 42, and a non-numeric suffix throws NumberFormatException.
        int id = Integer.parseInt(getName().substring("PATCH:".length()));
        return (Patch) HibernateUtil.currentSession().get(Patch.class, id);
    }


    public SortedSet<Integer> getPatchIds() {
        // Collects the revision strings of every revision stored under this source's name.
        Query patchRevisionsQuery = HibernateUtil.currentSession().createQuery("select revision.revision from CrucibleRevision revision where revision.sourceName = :sourceName");
        patchRevisionsQuery.setParameter("sourceName", getName());
        List<String> patchRevisions = patchRevisionsQuery.list();

        // Maps each revision to its patch id. ImmutableSortedSet removes the repeats and sorts
        // ascending, so first() and last() give the lowest and highest ids.
        return ImmutableSortedSet.copyOf(
                Lists.transform(patchRevisions,
                new Function<String, Integer>() {
                    public Integer apply(String revision) {
                        return PatchRevision.fromCrucibleRevision(revision).patchId;
                    }
                }));
    }
}
