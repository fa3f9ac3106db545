/*
 * Serves contents, diffs and revision details for files that come from an uploaded patch, under a
 * source name of the form "PATCH:<id>". Each revision is resolved to its Patch through
 * PatchManager; the matching PatchDiff and any anchor revision are looked up lazily and remembered
 * in per-instance maps that are never cleared. When the patch names an anchor source and the
 * from-side revision carries ANCHORED_REV and ANCHORED_PATH details, file contents come from that
 * source, and the to side is rebuilt by replaying the patch sections over it. Otherwise contents
 * come only from the patch text, which must then consist of a single section. Most
 * repository-browsing queries return null, false or empty answers.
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
import com.evbevex.crucible.util.ReviewCreationHelper;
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
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.WaybackSpec;
import com.google.common.base.Predicate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PatchSource extends Source
{
    /**
     * Supplies the principal used when the anchor source name is resolved through sourceFactory.
     */
    private EffectiveUserProvider effectiveUserProvider;
    private SourceFactory sourceFactory;
    /**
     * Keyed by revision id rather than by revision object; entries are never removed, so a
     * PatchDiff lives as long as this source.
     */
    private Map<Integer, PatchDiff> patchDiffCache = new HashMap<Integer, PatchDiff>();
    /**
     * Null results are stored as well, and the containsKey check means a revision with no anchor
     * is not looked up again.
     */
    private Map<CrucibleRevision, CrucibleRevision> anchoredRevisions = new HashMap<CrucibleRevision, CrucibleRevision>();
    /**
     * Also stores null when a revision has no patch, so that miss is remembered too.
     */
    private Map<CrucibleRevision, Patch> filePatchCache = new HashMap<>();

    public PatchSource(String sourceName, ContentManager contentManager, NotificationManager notificationManager, EffectiveUserProvider effectiveUserProvider, SourceFactory sourceFactory)
    {
        super(sourceName, contentManager, notificationManager);
        this.sourceFactory = sourceFactory;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    public boolean isAvailableGivenLicense(LicenseInfo license)
    {
        return license.isCrucible();
    }

    public PatchDiff getDiff(FileRevisionExtraInfo frx)
    {
        return getDiff(frx.getFileRevision());
    }

    /**
     * Built on first request from the revision's Patch, with the syntax definition chosen from the
     * file name; later calls return the same object.
     */
    public PatchDiff getDiff(CrucibleRevision crucibleRevision)
    {
        if (!patchDiffCache.containsKey(crucibleRevision.getId()))
        {
            Patch patch = findPatch(crucibleRevision);
            SyntaxDefinition syntaxDefinition = AppConfig.getsConfig().getSyntaxDefinitions().getSyntaxDefinitionForFile(crucibleRevision.getFileName());
            patchDiffCache.put(crucibleRevision.getId(), new PatchDiff(crucibleRevision, patch, syntaxDefinition));
        }
        return  patchDiffCache.get(crucibleRevision.getId());
    }

    public boolean isAvailable()
    {
        return true;
    }

    public boolean isAuthorized()
    {
        return true;
    }

    public boolean isAnySuccessorRevisions(CrucibleRevision fr)
    {
        return false;
    }

    /**
     * A patch revision has no successors, so its latest revision is itself.
     */
    public String getLatestRevIdent(CrucibleRevision fr)
    {
        return fr.getRevision();
    }

    public String getChangeSetId(CrucibleRevision crucibleRevision)
    {
        // The changeset id is the patch's database id as a string, or null when no patch matches
        // the revision.
        Patch p = findPatch(crucibleRevision);
        return p == null ? null : p.getId().toString();
    }

    public HunkList getHunkList(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception
    {
        // The superclass is used only when both the to and from diffs give exactly one section
        // view at context -1; for instance, a file whose patch has two sections makes this return
        // null.
        PatchDiff diff = getDiff(toFr);
        List<PatchSectionView> sects = diff.getSectionViews(-1);
        if (sects.size() != 1) return null;

        diff = getDiff(fromFr);
        sects = diff.getSectionViews(-1);
        if (sects.size() != 1) return null;

        return super.getHunkList(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
    }

    public com.evbevex.fisheye.diff.view.DiffPrinter getDiffPrinter(ContentManager contentManager, FileRevisionExtraInfo frx, CrucibleRevision fromFr, CrucibleRevision toFr, String keywordOpts, DiffOpts diffOpts, int context) throws Exception
    {
        // For an anchored revision the superclass printer is tried first. A PatchException is
        // logged at debug level and the code falls back to the patch's own section views at the
        // requested context.
        if(isAnchoredFRX(toFr)){
            try {
                return super.getDiffPrinter(contentManager, frx, fromFr, toFr, keywordOpts, diffOpts, context);
            } catch (PatchException e) {
               Logs.APP_LOG.debug("Failed to get content for anchored patch",e);
            }
        }
        // fromFr may be null, as for an added file, in which case the from fields of the DiffInfo
        // are null.
        return new DiffPrinter(new ArrayList<>(getDiff(frx).getSectionViews(context)), new DiffInfo(getName(), fromFr == null ? null : fromFr.getFileName(), fromFr == null ? null : fromFr.getPath(), fromFr == null ? null : fromFr.getRevision(), toFr.getPath(), toFr.getRevision()), diffOpts);
    }

    public boolean isAnchoredFRX(CrucibleRevision fr) throws IOException {
        // Calling this triggers the anchor lookup and caches its result, null included.
        return getFileAnchor(contentManager, fr) !=null;
    }

    public Blame getBlame(CrucibleRevision toRevision, int lineCount) throws Exception
    {
        return null;
    }

    /**
     * Rebuilds the to side of a file by replaying the patch over known content. Lines before each
     * section are copied unchanged; the section's from lines are read and checked against the
     * patch; then its to lines are written in their place. The first mismatch, or running out of
     * content inside a section, throws PatchException with the one-based line that failed. The
     * output goes to a disposer-owned temp file and is returned as a reader registered with the
     * same disposer.
     */
    private IndexedLineReader applyPatchDiff(IndexedLineReader knownContent, PatchDiff diff, Disposer disposer) throws IOException, PatchException {
        File tmpFile = disposer.newDisposedTmpFile();
        
        Writer out = null;
        try	{
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), Utf16ERandomAccessIoStream.UTF_16LE));
            int toOffset = 0;
            for( PatchSectionView patchSectionView:diff.getSectionViews(-1) ){
                Section section = patchSectionView.getSection();
                int catchUpLine;

                if(section.getFromStart()!=0){
                    catchUpLine = section.getFromStart();
                }else{
                    catchUpLine = section.getToStart() + toOffset;
                }

                // Copies lines as read, with their terminators, and stops early if the known
                // content ends first.
                while(knownContent.getLineNumber()<catchUpLine){
                    String line = knownContent.readline();
                    if(line==null) break;
                    out.write(line);
                }
                for(int i=0;i< section.getFromLength();i++){
                    // Line terminators are chomped on both sides, so differing line endings do not
                    // count as a mismatch. The lines read here are consumed and never copied to
                    // the output.
                    String repositoryLine = StringUtils.chomp(knownContent.readline());
                    String patchLine = StringUtils.chomp(patchSectionView.getFromLine(section.getFromStart()+i).toString());
                    if (repositoryLine==null || !repositoryLine.equals(patchLine)){
                        throw new PatchException("Patch did not apply cleanly to FishEye repository at line "+(section.getFromStart()+i+1));
                    }
                }
                // The to lines go out as one block, replacing the from lines just checked.
                out.write(patchSectionView.getToLines().toString());
                toOffset+=(section.getFromLength()-section.getToLength());

            }
            for(String line=knownContent.readline();line!=null;line=knownContent.readline()){
                out.write(line);
            }
        }finally
        {
            // Closed in finally, so the temp file's writer is released even when a PatchException
            // aborts the loop.
            IOHelper.close(out);
        }

        // the patched content was written as UTF-16LE, so read it back through the matching stream
        BufferedRandomAccessInputStream ris = new BufferedRandomAccessInputStream(tmpFile);
        StreamIndexedLineReader t = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(ris));
        disposer.add(t);
        return t;
    }

    public IndexedLineReader getFileContents(CrucibleRevision fr, String kopts, Disposer disposer) throws Exception
    {
        // With an anchor and an available anchor source, contents come from the anchor. Otherwise
        // they come from the patch text alone, which needs exactly one section, and the section's
        // to lines are written out in the upload's charset.
        CrucibleRevision anchorRev = getFileAnchor(contentManager, fr);
        if (anchorRev !=null)
        {
            Source anchorSource = getAnchoredSource(fr);
            if (anchorSource !=null && anchorSource.isAvailable())
            {
                // The side is read from the part of the revision string after ':'. For example,
                // "2:F" returns the anchor contents unchanged, while "2:T" applies the patch to
                // them.
                boolean from="F".equals(fr.getRevision().split(":")[1]);
                if(from){
                    return anchorSource.getFileContents(anchorRev,kopts,disposer);
                }else{
                    IndexedLineReader anchorReader = anchorSource.getFileContents(anchorRev,kopts,disposer);
                    return applyPatchDiff(anchorReader,getDiff(fr),disposer);
                }
            }
        }
        PatchDiff diff = getDiff(fr);
        List<PatchSectionView> sects = diff.getSectionViews(-1);
        if (sects.size() != 1) throw new Exception("Could not get contents for file.");
        File tmpFile = disposer.newDisposedTmpFile();

        PatchSectionView view = sects.get(0);
        IOHelper.copyCharSequenceToFile(view.getToLines(), findPatch(fr).getUploadItem().getCharset(), tmpFile);
        StreamIndexedLineReader t = new StreamIndexedLineReader(tmpFile);

        // Registering the reader with the disposer ties its cleanup to the temp file it reads.
        disposer.add(t);
        return t;
    }

    public Source getAnchoredSource(CrucibleRevision fr)
    {
        return getAnchoredSource(findPatch(fr));
    }

    /**
     * Gives null when there is no patch or its anchor source name is null or empty. Otherwise the
     * factory resolves the name for the current effective principal, so the result may come from
     * the factory's cache.
     */
    private Source getAnchoredSource(Patch p){
        String anchorSource = p == null ? null : p.getAnchorSource();
        return StringUtil.nullOrEmpty(anchorSource) ? null : sourceFactory.getSource(anchorSource, effectiveUserProvider.getEffectivePrincipal());
    }

    /**
     * The contentManager argument is used only on the first lookup for a revision; later calls
     * return the cached anchor, or the cached null.
     */
    public CrucibleRevision getFileAnchor(ContentManager contentManager,CrucibleRevision fr) throws IOException
    {
        if (!anchoredRevisions.containsKey(fr))
        {
            anchoredRevisions.put(fr, getRevisionAnchor(contentManager, fr, true,getAnchoredSource(findPatch(fr))));
        }
        return anchoredRevisions.get(fr);
    }

    /**
     * Gives null unless from is true, the patch exists and the anchor source is available. It then
     * finds the from-side revision through the patch's DiffRevisionsInfo and reads its anchor path
     * and revision details. A NumberFormatException from any of these lookups gives null instead
     * of propagating.
     */
    public CrucibleRevision getRevisionAnchor(ContentManager contentManager,CrucibleRevision fr, boolean from, Source anchorSource) throws IOException {
        try {
            Patch p = findPatch(fr);

            if (!from || p == null || anchorSource == null || !anchorSource.isAvailable()) return null;

            DiffRevisionsInfo dri = p.getDiffRevisionInfo(fr);
            CrucibleRevision fromFr = dri == null ? null : p.getFromRevisionFromDRI(dri);
            if (fromFr == null) return null;

            String anchorRevisionString = fromFr.getDetail("ANCHORED_REV");
            String anchorPath = fromFr.getDetail("ANCHORED_PATH");
            if (anchorRevisionString==null || anchorPath==null) return null;
            CrucibleRevision anchorRevision = contentManager.getCrucibleRevision(anchorSource, anchorPath, anchorRevisionString);

            return anchorRevision;
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * A candidate counts as valid only if the whole patch applies to its contents without a
     * mismatch. The temp files live in the thread's Disposer, and exceptions from reading the
     * anchor itself still propagate.
     */
    public boolean validateAnchorContent(Source anchorSource, CrucibleRevision fr, CrucibleRevision candidateAnchor) throws Exception {
        Disposer disposer = Disposer.threadInstance();

        if(candidateAnchor!=null){
            IndexedLineReader anchorReader = anchorSource.getFileContents(candidateAnchor,"",disposer);
            IndexedLineReader t = null;
            try {
                t = applyPatchDiff(anchorReader,getDiff(fr),disposer);
            } catch(PatchException e) {
                Logs.APP_LOG.debug("Anchor validation failed",e);
            }
            return t!=null;
        }
        return false;
    }

    /**
     * Every public lookup goes through here, so PatchManager is asked at most once per revision
     * object.
     */
    private Patch findPatch(CrucibleRevision fr)
    {
        if (!filePatchCache.containsKey(fr))
        {
            Patch p = PatchManager.findPatch(fr);
            filePatchCache.put(fr, p);
        }
        return filePatchCache.get(fr);
    }

    public String getAnchoredSourceName(CrucibleRevision fr){
        Patch p = findPatch(fr);
        return p == null ? null : p.getAnchorSource();
    }

    /**
     * Copies the whole uploaded item file, not one file's share of the patch. It throws when the
     * revision has no patch.
     */
    public void copyFile(CrucibleRevision revision, File file) throws Exception
    {
        Patch patch = findPatch(revision);
        if (patch != null)
        {
            UploadItem item = patch.getUploadItem();
            IOHelper.copy(item.getItemFile(), file);
            return;
        }
        throw new Exception("Could not get contents for file.");

    }

    public Linker getLinker()
    {
        return AppConfig.getsConfig().getDefaultLinker();
    }


    /////////////////// Cruft Methods /////////////////////////////////

    public List<String> findAuthors(Path path)
    {
        return null;
    }

    public boolean isAllowsAuthorConstraint()
    {
        return false;
    }

    public List<String> findBranches(Path path)
    {
        return null;
    }

    public String getDefaultBranch()
    {
        return null;
    }

    public boolean isAllowsBranchConstraint()
    {
        return false;
    }

    public SearchManager getSearchManager()
    {
        return null;
    }

    public ChangelogExplorer getChangelogExplorer(Path path, WaybackSpec wbSpec, Review review)
    {
        return null;
    }

    public FileHistoryExplorer getFileHistoryExplorer(RevInfoKey revInfoKey, WaybackSpec wb)
    {
        return null;
    }

    public CrucibleChangeSet getChangeSet(String csid)
    {
        return null;
    }

    public boolean isAfter(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent)
    {
        return false;
    }

    public boolean isBefore(RevInfoKey thisRevisionIdent, RevInfoKey thatRevisionIdent)
    {
        return false;
    }

    public boolean isOnAncestryLine(List<CrucibleRevision> existingRevisions, CrucibleRevision from, CrucibleRevision to) throws SourceException
    {
        return false;
    }

    /**
     * Unlike the other unsupported operations here, this one throws instead of returning a
     * default.
     */
    public int getInsertIndex(List<CrucibleRevision> existingRevisions, CrucibleRevision fr, CrucibleRevision knownMax) throws SourceException
    {
        throw new SourceException("getInsertIndex() method not supported");
    }

    public boolean isFile(Path path)
    {
        return false;
    }

    public boolean isDir(Path path)
    {
        return false;
    }

    public RepositoryExplorer getRepositoryExplorer(Path lpath, WaybackSpec wbSpec, CookiePreferences userPreferences)
    {
        return null;
    }

    public boolean isChangesetCapable()
    {
        return false;
    }

    public boolean isSearchCapable()
    {
        return false;
    }

    public boolean isStorable()
    {
        return false;
    }
    
    /**
     * The revision is looked up by this source's name, path and revision string; an unknown pair
     * throws instead of returning null.
     */
    public FileRevisionInfo getFileRevisionInfo(String path, String revision) throws FileRevisionException
    {
        CrucibleRevision cruRev = FileRevisionManager.findRevision(getName(), path, revision);
        if(cruRev == null)
            throw new FileRevisionException("Patch revision not found: " + path + " " + revision);
        
        return getFileRevisionInfo(cruRev);
    }

    private FileRevisionInfo getFileRevisionInfo(CrucibleRevision cruRev) throws FileRevisionException
    {
        try
        {
            Patch p = findPatch(cruRev);
            DiffRevisionsInfo dri = p.getDiffRevisionInfo(cruRev);
            // The side is chosen by the revision string's ending, so "4:F" is the from side and
            // "4:T" is the to side.
            boolean from = cruRev.getRevision().endsWith("F");

            Pair<Integer,Integer> lines = getLinesAddedRemoved(cruRev);
            FileRevisionInfo frInfo = makeFileRevisionInfo(p, dri, from, lines.getFirst(), lines.getSecond());
            
            return frInfo;
        }
        catch (java.io.IOException e)
        {
            throw new FileRevisionException(e);
        }
    }
    
    
    /**
     * On the from side the diff revision is null and every change flag is false. On the to side
     * the diff revision points to the from revision name at the same path, when one exists. The
     * revision string joins the index and side, so index 4 on the to side gives "4:T".
     */
    public static FileRevisionInfo makeFileRevisionInfo(Patch p, DiffRevisionsInfo dri, boolean from, Integer linesAdded, Integer linesRemoved)
    {
        RevInfoKey diffRevision = !from && dri.getFromRevisionName() != null ? new RevInfoKey(dri.getPath(),dri.getFromRevisionName()) : null;
        return new FileRevisionInfo(null, // user isn't needed
                diffRevision,
                dri.getIndex() + (from ? ":F" : ":T"),
                from ? dri.getFromRevisionName() : dri.getToRevisionName(),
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
                linesAdded,
                linesRemoved, false);
    }

    /**
     * A PatchException from the diff is rewrapped as FileRevisionException, so callers see one
     * exception type.
     */
    public Pair<Integer,Integer> getLinesAddedRemoved(CrucibleRevision cruRev) throws FileRevisionException
    {
        try
        {
            PatchDiff diff = getDiff(cruRev);
            return diff.getLinesAddedRemoved(); 
        }
        catch (PatchException e)
        {
            throw new FileRevisionException(e);
        }
    }

    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate) throws FileRevisionException
    {
        return null;
    }

    public ReviewCreationHelper createReviewCreationHelper(Review review)
    {
        return null;
    }

    public Charset getTextEncoding(CrucibleRevision fr) throws SourceException
    {
        // The charset name comes from the revision's upload item; Charset.forName throws for a
        // name it does not recognize.
        return Charset.forName(fr.getUploadItem().getCharset());
    }

    public String getDisplayName()
    {
        return getName();
    }

    public Patch getPatch()
    {
        // The id is the text after the "PATCH:" prefix, so "PATCH:42" loads Patch 42 from the
        // current Hibernate session. A non-numeric suffix throws NumberFormatException, and
        // Session.get returns null when no such row exists.
        int id = Integer.parseInt(getName().substring("PATCH:".length()));
        return (Patch) HibernateUtil.currentSession().get(Patch.class, id);
    }

}
