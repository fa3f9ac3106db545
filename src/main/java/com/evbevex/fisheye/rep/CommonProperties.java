package com.evbevex.fisheye.rep;

/**
 * All common property keys
 *
 */
public enum CommonProperties {
    /**
     * Each constant's value is the stored key, and it often differs from the constant name
     * (COUNT_EMPTY_FLAG stores "AddEmptyChangesets"). Look keys up by value, not name(). Changing
     * a value string changes which stored property is read.
     */
    INDEXING_PHASE("IndexingPhase"),
    PHASE1_SLURP("Phase1Slurp"),
    PHASE2_SLURP("Phase2Slurp"),
    LAST_WRAPUP("LastWrapUp"),
    LAST_INFILL("LastInfill"),
    INITIAL_INDEX_TARGET("InitialIndexTarget"),
    COUNT_EMPTY_FLAG("AddEmptyChangesets"),
    NUM_EMPTY_CS("NumEmptyChangeset"),
    INITIAL_DONE("InitialIndex"),
    INITIAL_CRU_DONE("InitialCruIndex"),
    LAST_MODIFIED("LastModified"),
    LAST_SCAN_DATE("LastScanDate"),
    CREATE_ON_DEMAND("CreateOnDemand"),
    QUICKSEARCH_VERSION("NewQuicksearch"),
    QUICKSEARCH_RESLURPED("NewQuicksearchReslurped"),
    META_LASTCHANGESETID("LastMetadataRevid"),          // latest changeset id revid in file metadata store
    CONTENT_LASTPATHID("LastContentRevid"),          // latest path id revid in file content store (cfg)
    STORE_DIFFS("StoreDiffs"),       // store diffs for p4/svn
    LOC_ENABLED("LocEnabled"),       // false means ignore the files and don't index
    CRUCACHE_VER("cru.version"),
    META_REVID("MetaRevid"),             // latest changeset id revid in file metadata store
    CONTENT_REVID("ContentRevid"),             // latest path id revid in file content store
    DEPRECATED_META_LASTPATHID("LastMetadataPathId"),         // changesetdoc, used to match contentRevids
    DEPRECATED_META_LASTTAGID("LastMetadataTagId"),           // latest tag id
    DEPRECATED_CS_LASTCHANGESETID("LastChangesetRevid"),           // latest changeset id revid in file graph store
    CONTENT_LAST_INDEXED("LastContentIndexed"),
    GIT_MANIFEST_UPGRADE("GitManifestUpgrade");

    /**
     * The exact key text as stored.
     */
    public final String value;


    CommonProperties(String name) {
        value = name;

    }
}
