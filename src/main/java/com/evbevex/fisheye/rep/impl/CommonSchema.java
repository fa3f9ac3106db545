/*
 * Fixes the shared numbering for the store: one SCHEMA, entity classes numbered as string tables,
 * revision and changeset index classes, branch, tag and review classes, and nested interfaces
 * holding per-entity attribute numbers and the RevInfo SimpleIndex pairings. Every entity class
 * number here is below SUBCLASS_ENTITY_START. The RevInfo, ChangeSetInfo and DirInfo attribute
 * numbers stay below their own 1000 start constants, leaving higher numbers to other schemas. As
 * interface members, all fields are implicitly public static final and are created once, when the
 * interface initializes.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.SimpleIndex;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._Schema;

/**
 * Common infinitydb entity classes, attributes and indexes.
 * Special care must be taken to avoid numbering collisions with classes and attributes
 * defined by more specific schemas.
 */
public interface CommonSchema {
    /**
     * Passed to every entity class here and to the 608–612 attributes. The attributes in RevInfo,
     * ChangeSetInfo, DirInfo, BranchInfo, ManifestInfo and BucketDataNew use the one-argument
     * constructor instead.
     */
    final _Schema SCHEMA = new _Schema(_Cu.alloc());

    /**
     * Numbers 250 and 611 stay taken by these deprecated members. A new class or attribute given
     * either number would share it with them.
     */
    @Deprecated
     _EntityClass E_REVID_TO_REVIEW = new _EntityClass(250, SCHEMA);
    @Deprecated
     _Attribute A_DEPRECATED_BUCKET_LAST_BRANCH_ID_INDEXED = new _Attribute(611, SCHEMA); 

    /* string tables */
    _EntityClass E_COMMENTS = new _EntityClass(10, SCHEMA);
    /**
     * CommonQuery3Helper resolves directory and path strings through this table before matching
     * E_PARENTPATHS_TO_REVID, E_FULLDIR_TO_REVID or E_PATH_ID_TO_REVID.
     */
    _EntityClass E_PATHS = new _EntityClass(11, SCHEMA);

    /**
     * string table entity class for tags
     */
    _EntityClass E_TAGS = new _EntityClass(13, SCHEMA);
    
    /**
     * string table entity for lucene style prop key ids
     */
    _EntityClass E_PROPKEYS = new _EntityClass(14, SCHEMA);
    
    /**
     * string table entity class for lucene style canon (lowercase) filename ids
     */
    _EntityClass E_LCFILENAMES = new _EntityClass(15, SCHEMA);

    /**
     * String tables 16–18 continue the 10–15 block. Number 12 is not assigned in this interface.
     */
    _EntityClass E_SUFFIXPATHS = new _EntityClass(16, SCHEMA);
    _EntityClass E_CHANGESET_IDS = new _EntityClass(17, SCHEMA);
    _EntityClass E_BRANCH_NAMES = new _EntityClass(18, SCHEMA);    

     /**
      * Classes 30–32 form one block; the obsolete class still holds 31.
      */
     _EntityClass E_DIFFHUNKS = new _EntityClass(30, SCHEMA);
     _EntityClass E_BLAMEDONE_OBSOLETE = new _EntityClass(31, SCHEMA);
     _EntityClass E_BLAMESPANS = new _EntityClass(32, SCHEMA);

    /**
     * ENTITY refers to E_BUCKETDATA_INFO (600), declared further down. This is legal because the
     * nested interface initializes separately and reads the outer constant when first used.
     */
    interface BucketDataInfo {
        _EntityClass ENTITY = E_BUCKETDATA_INFO;

        /**
         * Unlike most nested interfaces here, these attributes are given SCHEMA. They skip 611,
         * which the deprecated attribute above holds.
         */
        _Attribute A_BUCKET_DB_VERSION = new _Attribute(608, SCHEMA);
        _Attribute A_BUCKET_TIMEZONE = new _Attribute(609, SCHEMA);
        _Attribute A_BUCKET_LAST_REV_ID_INDEXED = new _Attribute(610, SCHEMA);
        _Attribute A_BUCKET_LAST_CHANGESET_ID_INDEXED = new _Attribute(612, SCHEMA);
    }


    // lowest rev level support
     _EntityClass E_MANIFEST = new _EntityClass(40, SCHEMA);
    /**
     * Entity for RevInfo. Classes 101–112 follow it, with 108 unassigned here.
     */
    _EntityClass E_REVINFO = new _EntityClass(100, SCHEMA);
    _EntityClass E_PATH_ID_TO_REVID = new _EntityClass( 101, SCHEMA);
    _EntityClass E_AUTHOR_TO_REVID = new _EntityClass( 102, SCHEMA);
    _EntityClass E_DATE_TO_REVID = new _EntityClass( 103, SCHEMA);
    _EntityClass E_COMMENT_ID_TO_REVID = new _EntityClass( 104, SCHEMA);
    /**
     * One of the three alternatives in CommonQuery3Helper.onBranchQuery3, with 143 and 144.
     */
    _EntityClass E_MOD_ON_BRANCH_TO_REVID = new _EntityClass( 105, SCHEMA);
    _EntityClass E_REVKEY_TO_REVID = new _EntityClass( 106, SCHEMA);
    _EntityClass E_ANCESTORLINK_TO_REVID = new _EntityClass( 107, SCHEMA);
    /**
     * Keyed by lowercased filename ids. CommonQuery3Helper lowercases with Locale.US before the
     * lookup.
     */
    _EntityClass E_LCFILENAMEID_TO_REVID = new _EntityClass( 109, SCHEMA);
    _EntityClass E_ISADDED_TO_REVID = new _EntityClass( 110, SCHEMA);
    /**
     * Queried directly by findDeletedRevisionsQuery3, with no string lookup.
     */
    _EntityClass E_ISDELETED_TO_REVID = new _EntityClass( 111, SCHEMA);
    _EntityClass E_ISTRUNKLIKE_TO_REVID_OBSOLETE = new _EntityClass( 112, SCHEMA);

    /**
     * 120 serves subtree queries and 121 exact-directory queries, both through E_PATHS.
     */
    _EntityClass E_PARENTPATHS_TO_REVID = new _EntityClass( 120, SCHEMA);
    _EntityClass E_FULLDIR_TO_REVID = new _EntityClass( 121, SCHEMA);

    /* tag/branch index support */
    _EntityClass E_TAG_TO_REVID = new _EntityClass( 130, SCHEMA);
    /**
     * 139 sits just below the per-branch head class at 140. CommonQuery3Helper queries it with no
     * branch term.
     */
    _EntityClass E_HEAD_IN_ANY_BRANCH_REVIDS = new _EntityClass( 139, SCHEMA);
    _EntityClass E_HEAD_IN_BRANCH_TO_REVID = new _EntityClass( 140, SCHEMA);
    _EntityClass E_BRANCH_WITH_ADDS_TO_REVID = new _EntityClass( 141, SCHEMA);
    _EntityClass E_BRANCH_WITH_DELETES_TO_REVID = new _EntityClass( 142, SCHEMA);
    _EntityClass E_UNMOD_ON_BRANCH_TO_REVID = new _EntityClass( 143, SCHEMA);
    /**
     * Used alone by branchPointQuery3 and inside the on-branch OR.
     */
    _EntityClass E_BP_ON_BRANCH_TO_REVID = new _EntityClass( 144, SCHEMA);
    _EntityClass E_CSID_TO_REVID = new _EntityClass( 145, SCHEMA); 
    _EntityClass E_REVID_TO_HEAD_IN_BRANCHES = new _EntityClass( 146, SCHEMA);

    /* to/from parentpath/pathid, heads etc */
    _EntityClass E_PARENTPATHS_TO_PATHID = new _EntityClass( 200, SCHEMA);
    /**
     * Classes 200–211 run without gaps.
     */
    _EntityClass E_SUFFIXPATHS_TO_PATHID = new _EntityClass( 201, SCHEMA);

    // changesets
    _EntityClass E_CHANGESET = new _EntityClass( 202, SCHEMA);

    /** used to verify upgrade tasks completed */
    _EntityClass E_UPGRADETASKS_COMPLETED = new _EntityClass( 203, SCHEMA);

    /** branch positions of deleted revisions */
    _EntityClass E_BRANCH_TO_DEL_REVID = new _EntityClass( 204, SCHEMA);

    _EntityClass E_CHANGESET_PARENTS = new _EntityClass( 205, SCHEMA);
    _EntityClass E_CHANGESET_CHILDREN = new _EntityClass( 206, SCHEMA);
    _EntityClass E_TAG_HEADS = new _EntityClass( 207, SCHEMA);
    _EntityClass E_BRANCH = new _EntityClass( 208, SCHEMA);
    _EntityClass E_BRANCH_TO_POSITION = new _EntityClass( 209, SCHEMA);
    _EntityClass E_POSITION_TO_CHANGESET = new _EntityClass( 210, SCHEMA);
    _EntityClass E_BRANCH_TO_DESCENDANT_CS_POSITION = new _EntityClass( 211, SCHEMA);
    /**
     * Deprecated 212 and 220 keep their numbers; 213 and 221 hold the current classes.
     */
    @Deprecated
    _EntityClass E_DEPRECATED_CSID_TO_REV_COUNT = new _EntityClass( 212, SCHEMA);
    _EntityClass E_CSID_TO_REV_COUNT = new _EntityClass( 213, SCHEMA);
    @Deprecated
    _EntityClass E_DEPRECATED_INDEXING_STATE_TO_CSID = new _EntityClass( 220, SCHEMA);
    _EntityClass E_INDEXING_STATE_TO_CSID = new _EntityClass( 221, SCHEMA);

    // review instances
    _EntityClass E_REVIEW_TO_REVID = new _EntityClass( 251, SCHEMA);
    /**
     * Review classes occupy 251–254, right after the deprecated 250.
     */
    _EntityClass E_OPENREVIEW_REVIDS = new _EntityClass( 252, SCHEMA);
    _EntityClass E_CLOSEDREVIEW_REVIDS = new _EntityClass( 253, SCHEMA);
    _EntityClass E_DRAFTREVIEW_REVIDS = new _EntityClass( 254, SCHEMA);

    // database indexing properties
    _EntityClass E_INDEXING_PROPS = new _EntityClass( 300, SCHEMA);

    // root entity class for inherited classes
    _EntityClass E_DIRINFO = new _EntityClass( 500, SCHEMA);
    /**
     * The highest entity class number declared here is 606, well below this start.
     */
    long SUBCLASS_ENTITY_START = 1000;

    _EntityClass E_BUCKETDATA_INFO = new _EntityClass( 600, SCHEMA);

    _EntityClass E_BUCKET_DATA_NEW = new _EntityClass( 606, SCHEMA);

    /**
     * Each index pairs RevInfo.ENTITY and one RevInfo attribute with its E_*_TO_REVID class.
     * Classes such as E_AUTHOR_TO_REVID and E_PATH_ID_TO_REVID have no index here.
     */
    interface RevInfoIndexes {
        SimpleIndex  I_DATE = new SimpleIndex (RevInfo.ENTITY, RevInfo.A_DATE, E_DATE_TO_REVID);
        SimpleIndex  I_COMMENT = new SimpleIndex (RevInfo.ENTITY, RevInfo.A_COMMENT_ID, E_COMMENT_ID_TO_REVID);
        SimpleIndex  I_REVKEY = new SimpleIndex (RevInfo.ENTITY, RevInfo.A_REVKEY, E_REVKEY_TO_REVID);
        SimpleIndex  I_ANCESTORLINK = new SimpleIndex (RevInfo.ENTITY, RevInfo.A_ANCESTOR_LINK, E_ANCESTORLINK_TO_REVID);
        SimpleIndex  I_CSID = new SimpleIndex (RevInfo.ENTITY, RevInfo.A_CSID, E_CSID_TO_REVID);
    }

    /**
     * Numbers 6, 14–19, 25–29 and 32–34 are not assigned in this interface.
     */
    interface RevInfo {
        _EntityClass ENTITY = E_REVINFO;

        /**
         * Built without SCHEMA, and number 1 is reused by ChangeSetInfo, BranchInfo and
         * ManifestInfo.
         */
        _Attribute A_REVKEY = new _Attribute(1);
        _Attribute A_FULLDIR = new _Attribute(2);
        _Attribute A_ANCESTOR_LINK = new _Attribute(3);
        _Attribute A_AUTHOR = new _Attribute(4);
        _Attribute A_DATE = new _Attribute(5);
        _Attribute A_COMMENT_ID = new _Attribute(7);
        _Attribute A_BRANCH = new _Attribute(8);
        _Attribute A_LINEDATA = new _Attribute(9);
        _Attribute A_ISTRUNKLIKE = new _Attribute(10);
        _Attribute A_FILETYPE = new _Attribute(11);
        _Attribute A_PREDECESSOR = new _Attribute(12);
        _Attribute A_SUCCESSOR = new _Attribute(13);

        _Attribute A_ISBINARY = new _Attribute(20);
        _Attribute A_ISADDED = new _Attribute(21);
        _Attribute A_ISDELETED = new _Attribute(22);
        _Attribute A_ISMOVED = new _Attribute(23);
        _Attribute A_ISCOPIED = new _Attribute(24);
        _Attribute A_TAGS = new _Attribute(30);
        _Attribute A_BRANCH_POINTS = new _Attribute(31);
        _Attribute A_CSID = new _Attribute(35);
        _Attribute A_ISMODIFY = new _Attribute(36);
        _Attribute A_PATHID = new _Attribute(37);
        _Attribute A_REVIEWIDS = new _Attribute(38);

        _Attribute A_TMP_DIFF_ADDED_FILE = new _Attribute(39);
        _Attribute A_TMP_DIFF_REMOVED_FILE = new _Attribute(40);
        _Attribute A_IS_OVERSIZE = new _Attribute(41);
        _Attribute A_LINECOUNT_STATE = new _Attribute(42);

        /**
         * The highest RevInfo attribute is 42, so the range from 43 up to this start stays free.
         */
        long SUBCLASS_REVATTR_START = 1000;
    }

    /**
     * Attributes 1–12 are contiguous; SUBCLASS_ATTR_START leaves room above them.
     */
    interface ChangeSetInfo {
        _EntityClass ENTITY = E_CHANGESET;
        _Attribute A_CSID = new _Attribute(1);
        _Attribute A_DATE = new _Attribute(2);
        _Attribute A_AUTHOR = new _Attribute(3);
        _Attribute A_COMMENT_ID = new _Attribute(4);
        _Attribute A_BRANCHES = new _Attribute(5);
        _Attribute A_PARENTS = new _Attribute(6);
        _Attribute A_TAGS = new _Attribute(7);
        _Attribute A_POSITION = new _Attribute(8);
        _Attribute A_ON_BRANCH = new _Attribute(9);
        _Attribute A_NEXT_COMMITS = new _Attribute(10);
        _Attribute A_INDEXING_STATE = new _Attribute(11);
        _Attribute A_INDEXING_STATE_VERSION = new _Attribute(12);
        long SUBCLASS_ATTR_START = 1000;
    }

    /**
     * Only 4–7 are assigned here; 1–3 are free in this interface.
     */
    interface DirInfo {
        _EntityClass ENTITY = E_DIRINFO;
        _Attribute A_SUBTREE_DATERANGE = new _Attribute(4);
        _Attribute A_CHILD_FILES = new _Attribute(5);
        _Attribute A_CHILD_DIRS = new _Attribute(6);
        _Attribute A_CHILDPRESERVED_ID = new _Attribute(7);
        long SUBCLASS_ATTR_START = 1000;
    }

    /**
     * Numbers 605–607 come just before BucketDataInfo's 608–612, but these use the one-argument
     * constructor.
     */
    interface BucketDataNew {
        _EntityClass ENTITY = E_BUCKET_DATA_NEW;

        _Attribute A_DATA = new _Attribute(605);
        _Attribute A_CACHE = new _Attribute(606);
        _Attribute A_EXTENSIONS = new _Attribute(607);
    }


    /**
     * Attribute numbers 1–5 here repeat those of other nested interfaces.
     */
    interface BranchInfo {
        _EntityClass ENTITY = E_BRANCH;

        _Attribute A_ROOT = new _Attribute(1);
        _Attribute A_HEAD = new _Attribute(2);
        _Attribute A_STATE = new _Attribute(3);
        _Attribute A_FIRSTINDEXED = new _Attribute(4);
        _Attribute A_LASTINDEXED = new _Attribute(5);
    }

    /**
     * Attributes 1–4 for the E_MANIFEST entity.
     */
    interface ManifestInfo {
        _EntityClass ENTITY = E_MANIFEST;

        _Attribute A_TYPE = new _Attribute(1);
        _Attribute A_PATHS = new _Attribute(2);
        _Attribute A_DEPTH = new _Attribute(3);
        _Attribute A_PARENT = new _Attribute(4);
    }

}
