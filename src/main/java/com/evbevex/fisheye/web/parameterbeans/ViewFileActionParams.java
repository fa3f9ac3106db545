/*
 * Holds what the file pages need: view flags, revision ids and their FileRevision records, the
 * history and its explorer, annotation and diff data, syntax regions, the line reader and gutters.
 * It is built by copying the dispatcher's BaseActionParams and adding a fixed repository explorer,
 * so it can also feed the directory tree through DirTreeViewParams. Most fields are plain values
 * that the action sets and the JSP reads. The one computed piece is
 * getMinimalRevisionTableData(Set), which picks rows from hist and stores them for the no-argument
 * getter, so hist must be set before that pick is made.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.view.FileDiffExplorer;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.vis.AnnotationColourer;
import com.evbevex.fisheye.vis.Gutter;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What the file pages (contents, annotation, diff, history) show.
 */
public class ViewFileActionParams extends BaseActionParams implements DirTreeViewParams {
    private boolean canAnnotate;
    private boolean canDiff;
    private boolean viewDiff;
    private boolean viewAnnotation;
    private String ageMap;
    private String blameMap;
    private String mixedMap;
    private String annotationBlock;
    private String fromBlock;
    private String toBlock;
    private Blame annotator;
    private AnnotationColourer colourer;
    /**
     * contextLines and linesPerPage are kept as the text given; this class does no parsing or
     * range checking on them.
     */
    private String contextLines;
    private String earlierRev;
    private String laterRev;
    private String earlierDiffRev;
    private String laterDiffRev;
    private boolean eolTerminated;
    private String errorMessage;
    private FileRevision fileRevision;
    private FileHistory hist;
    private FisheyeFileHistoryExplorer histExplorer;
    private FileRevision info;
    /**
     * The array reference is kept as given, so later changes to the caller's array show on the
     * page.
     */
    private String[] keywordOpts;
    private String kopt;
    private String koptGiven;
    private IndexedLineReader lines;
    private String linesPerPage;
    private String originalR1;
    private String originalR2;
    private String r1;
    private String r2;
    private FileRevision r1info;
    private FileRevision r2info;
    /**
     * Because its first two letters are capitals, the bean property is named RSSFeedUrl, whereas
     * ViewRepositoryServletParams exposes rssFeedUrl.
     */
    private String RSSFeedUrl;
    private RegionList regions;
    private String rev;
    private String revname;
    private String syntaxname;
    private DiffOpts diffOpts;
    private FileDiffExplorer diffs;
    /**
     * Starts empty; addGutter appends to it and getGutters returns this same list, so gutters
     * appear in the order they were added.
     */
    private List<Gutter> gutters = new ArrayList<Gutter>();
    /**
     * Null until getMinimalRevisionTableData(Set) runs; after that it holds that call's pick, and
     * each later call replaces it.
     */
    private List<FileRevision> minimalRevisionTableData;

    private final FisheyeRepositoryExplorer repositoryExplorer;

    /**
     * Copies the base's shared state; the explorer is final, so the tree this page feeds cannot be
     * swapped later.
     */
    public ViewFileActionParams(BaseActionParams base, FisheyeRepositoryExplorer repositoryExplorer) {
        super(base);
        this.repositoryExplorer = repositoryExplorer;
    }

    public FisheyeRepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    /**
     * getCanAnnotate and isCanAnnotate both return this one field, and canDiff has the same pair,
     * so either name reads the same value.
     */
    public boolean getCanAnnotate() {
        return canAnnotate;
    }

    public boolean isCanAnnotate() {
        return canAnnotate;
    }

    public void setCanAnnotate(boolean canAnnotate) {
        this.canAnnotate = canAnnotate;
    }

    public boolean getCanDiff() {
        return canDiff;
    }

    public boolean isCanDiff() {
        return canDiff;
    }

    public void setCanDiff(boolean canDiff) {
        this.canDiff = canDiff;
    }

    public boolean isViewDiff() {
        return viewDiff;
    }

    public void setViewDiff(boolean viewDiff) {
        this.viewDiff = viewDiff;
    }

    public boolean isViewAnnotation() {
        return viewAnnotation;
    }

    public void setViewAnnotation(boolean viewAnnotation) {
        this.viewAnnotation = viewAnnotation;
    }

    public String getAgeMap() {
        return ageMap;
    }

    public void setAgeMap(String ageMap) {
        this.ageMap = ageMap;
    }

    public String getBlameMap() {
        return blameMap;
    }

    public void setBlameMap(String blameMap) {
        this.blameMap = blameMap;
    }

    public String getMixedMap() {
        return mixedMap;
    }

    public void setMixedMap(String mixedMap) {
        this.mixedMap = mixedMap;
    }

    public String getAnnotationBlock() {
        return annotationBlock;
    }

    public void setAnnotationBlock(String annotationBlock) {
        this.annotationBlock = annotationBlock;
    }

    public String getFromBlock() {
        return fromBlock;
    }

    public void setFromBlock(String fromBlock) {
        this.fromBlock = fromBlock;
    }

    public String getToBlock() {
        return toBlock;
    }

    public void setToBlock(String toBlock) {
        this.toBlock = toBlock;
    }

    public Blame getAnnotator() {
        return annotator;
    }

    public void setAnnotator(Blame annotator) {
        this.annotator = annotator;
    }

    public AnnotationColourer getColourer() {
        return colourer;
    }

    public void setColourer(AnnotationColourer colourer) {
        this.colourer = colourer;
    }

    public String getContextLines() {
        return contextLines;
    }

    public void setContextLines(String contextLines) {
        this.contextLines = contextLines;
    }

    public String getEarlierRev() {
        return earlierRev;
    }

    public void setEarlierRev(String earlierRev) {
        this.earlierRev = earlierRev;
    }

    public String getLaterRev() {
        return laterRev;
    }

    public void setLaterRev(String laterRev) {
        this.laterRev = laterRev;
    }

    public String getEarlierDiffRev() {
        return earlierDiffRev;
    }

    public void setEarlierDiffRev(String earlierDiffRev) {
        this.earlierDiffRev = earlierDiffRev;
    }

    public String getLaterDiffRev() {
        return laterDiffRev;
    }

    public void setLaterDiffRev(String laterDiffRev) {
        this.laterDiffRev = laterDiffRev;
    }

    public boolean isEolTerminated() {
        return eolTerminated;
    }

    public void setEolTerminated(boolean eolTerminated) {
        this.eolTerminated = eolTerminated;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public FileRevision getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision(FileRevision fileRevision) {
        this.fileRevision = fileRevision;
    }

    public FileHistory getHist() {
        return hist;
    }

    public void setHist(FileHistory hist) {
        this.hist = hist;
    }

    public FisheyeFileHistoryExplorer getHistExplorer() {
        return histExplorer;
    }

    public void setHistExplorer(FisheyeFileHistoryExplorer histExplorer) {
        this.histExplorer = histExplorer;
    }

    public FileRevision getInfo() {
        return info;
    }

    public void setInfo(FileRevision info) {
        this.info = info;
    }

    public String[] getKeywordOpts() {
        return keywordOpts;
    }

    public void setKeywordOpts(String[] keywordOpts) {
        this.keywordOpts = keywordOpts;
    }

    public String getKopt() {
        return kopt;
    }

    public void setKopt(String kopt) {
        this.kopt = kopt;
    }

    public String getKoptGiven() {
        return koptGiven;
    }

    public void setKoptGiven(String koptGiven) {
        this.koptGiven = koptGiven;
    }

    public IndexedLineReader getLines() {
        return lines;
    }

    public void setLines(IndexedLineReader lines) {
        this.lines = lines;
    }

    public String getLinesPerPage() {
        return linesPerPage;
    }

    public void setLinesPerPage(String linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public String getOriginalR1() {
        return originalR1;
    }

    public void setOriginalR1(String originalR1) {
        this.originalR1 = originalR1;
    }

    public String getOriginalR2() {
        return originalR2;
    }

    public void setOriginalR2(String originalR2) {
        this.originalR2 = originalR2;
    }

    public String getR1() {
        return r1;
    }

    public void setR1(String r1) {
        this.r1 = r1;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    public FileRevision getR1info() {
        return r1info;
    }

    public void setR1info(FileRevision r1info) {
        this.r1info = r1info;
    }

    public FileRevision getR2info() {
        return r2info;
    }

    public void setR2info(FileRevision r2info) {
        this.r2info = r2info;
    }

    public String getRSSFeedUrl() {
        return RSSFeedUrl;
    }

    public void setRSSFeedUrl(String RSSFeedUrl) {
        this.RSSFeedUrl = RSSFeedUrl;
    }

    public RegionList getRegions() {
        return regions;
    }

    public void setRegions(RegionList regions) {
        this.regions = regions;
    }

    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }

    public String getRevname() {
        return revname;
    }

    public void setRevname(String revname) {
        this.revname = revname;
    }

    public String getSyntaxname() {
        return syntaxname;
    }

    public void setSyntaxname(String syntaxname) {
        this.syntaxname = syntaxname;
    }

    public DiffOpts getDiffOpts() {
        return diffOpts;
    }

    public void setDiffOpts(DiffOpts diffOpts) {
        this.diffOpts = diffOpts;
    }

    /** @return the diff the diff page shows, null when the revisions cannot be diffed */
    public FileDiffExplorer getDiffs() {
        return diffs;
    }

    public void setDiffs(FileDiffExplorer diffs) {
        this.diffs = diffs;
    }

    public List<Gutter> getGutters() {
        return gutters;
    }

    /**
     * Returns the last pick, or null if no pick has been made yet.
     */
    public List<FileRevision> getMinimalRevisionTableData() {
        return minimalRevisionTableData;
    }
    /**
     * No null check: a null gutter is appended like any other.
     */
    public void addGutter(Gutter gutter) {
        gutters.add(gutter);
    }

    /**
     * Picks the revisions of the loaded history at the given positions (of its sorted revision
     * list) for the history table; unknown positions are skipped.
     *
     * @return the picked revisions, in history order; also kept for the page
     */
    public List<FileRevision> getMinimalRevisionTableData(Set<Integer> positions) {
        // A new list on each call, so a result returned earlier is not changed by a later pick.
        List<FileRevision> picked = new ArrayList<FileRevision>();
        // With no history loaded, the pick stays empty and still replaces the stored data.
        if (hist != null) {
            List<FileRevision> sorted = hist.getRevisionsSorted();
            // Walks every index of the sorted list, so the cost follows the history length, not
            // the number of positions; positions past the end or below zero never match. Example:
            // with five revisions and positions {4, 1, 9}, it picks sorted[1] and then sorted[4],
            // in that order, and 9 is skipped.
            for (int i = 0; i < sorted.size(); i++) {
                // A null positions set throws NullPointerException here once the history holds at
                // least one revision.
                if (positions.contains(i)) {
                    picked.add(sorted.get(i));
                }
            }
        }
        // Stored before returning so that the JSP's getMinimalRevisionTableData() sees the same
        // rows.
        minimalRevisionTableData = picked;
        return picked;
    }
}
