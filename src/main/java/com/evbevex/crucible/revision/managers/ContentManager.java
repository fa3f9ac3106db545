package com.evbevex.crucible.revision.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Disposer;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Handles access to revision and file contents in either filesystems or version control systems
 */
public interface ContentManager {
    public static final Integer DETAIL_VERSION = 2;

    public static enum FileType {DIRECTORY, FILE}


    /**
     * allowRaw, editable and fullFile are adjacent booleans, so swapping two at a call site still
     * compiles.
     */
    FRXDO makeFRXDO(FileRevisionExtraInfo fri, Principal casHandle, User user, String name, boolean allowRaw, boolean editable, boolean fullFile);

    void checkRevisionDetailsIfQuick(CrucibleRevision rev, Source source);

    void checkRevisionDetailsSynchronously(CrucibleRevision rev, Source source);

    CrucibleRevision getCrucibleRevision(Source s, RevInfoKey revId);

    CrucibleRevision getCrucibleRevision(Source source, String sourceName, String sourceChecksum);

    /**
     * Same lookup as the three-argument form, with the empty-revision case made explicit. The
     * interface does not fix which default the shorter form uses.
     */
    public CrucibleRevision getCrucibleRevision(Source s, String sourceName, String sourceChecksum, boolean isEmptyRevisionAllowed);

    /**
     * @param id the CrucibleRevision requested
     * @return the revision of CrucibleRevision loaded without details.
     */
    public CrucibleRevision getLazyCrucibleRevisionById(int id);

    /**
     * @param source
     * @param stored_path the path as it appears in reviewable
     * @param checksum
     * @return the revision loaded without details.
     */
    CrucibleRevision getLazyCrucibleRevision(Source source, String stored_path, String checksum);

    /**
     * @param source
     * @param key The combination that identifies a revision from a path
     * @return
     */
    CrucibleRevision getLazyCrucibleRevision(Source source, RevInfoKey key);

    /**
     * A mass version of getLazyCrucibleRevision(RevInfoKey...)
     *
     * @param source
     * @param keys   collection of RevInfoKeys that identify the path and revision of the desired CrucibleRevisions
     * @return the revisions loaded without details.
     */
    Map<RevInfoKey,CrucibleRevision> getLazyCrucibleRevisions(Source source, List<RevInfoKey> keys);

    /**
     * Results are keyed by RevInfoKey, so duplicate keys in the list collapse to one entry.
     */
    Map<RevInfoKey,CrucibleRevision> findCrucibleRevisions(Source source, List<RevInfoKey> keys);

    CrucibleRevision makeCrucibleRevision(String sourceName, FileRevisionInfo fri);

    /**
     * Returns a List, so unlike the map-returning lookups, results are matched to inputs by
     * position rather than by key.
     */
    List<CrucibleRevision> makeCrucibleRevisions(Source source, List<FileRevisionInfo> fris);

    /**
     * Make a {@link CrucibleRevision} from some essential data.
     *
     * @param sourceId  the standard id for the source
     * @param path      the path
     * @param rev       the revision within the source
     * @param isDeleted the file was deleted at this revision
     * @param details   optional map of string values to attach
     * @return a minimal CrucibleRevision
     */
    CrucibleRevision makeMinimalCrucibleRevision(String sourceId, String path, String rev, boolean isDeleted, Map<String, String> details);

    /**
     * Retrieve the content of a revision as an IndexedLineReader
     *
     * @param source
     * @param project  The Project the source belongs too. Null if default
     * @param revInfo
     * @param disposer
     * @param score    The score or depth the filesystem tree to prefix before the file path.
     * @return an IndexedLineReader over the contents
     */
    IndexedLineReader getContents(Source source, Project project, CrucibleRevision revInfo, Disposer disposer, String score) throws Exception;

    InputStream getRawContents(CrucibleRevision revInfo, Principal casHandle, Disposer disp) throws Exception;

    /**
     * Guess the content type of a revision. Usually only tricky when there is a mimetype setting and no extension
     *
     * @param revInfo the revision
     * @return the content-type
     */
    String getContentType(CrucibleRevision revInfo);

    /**
     * @param crucibleRevision
     * @return a FileRevisionInfo built back from the revision's properties
     */
    FileRevisionInfo loopBackFRI(CrucibleRevision crucibleRevision);

    RevInfoKey getDiffRevKeyFromCache(CrucibleRevision newRevision);

    boolean needsUpdate(CrucibleRevision revision);

    /**
     * Convenience method to get a source.
     *
     * @param sourceName
     * @param casHandle
     * @return The source
     */
    Source getSource(String sourceName, Principal casHandle);
}
