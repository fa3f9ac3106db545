package com.atlassian.fisheye.dvcs.db;

import com.evbevex.obfuscate.idbmbeb4c._Attribute;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;

/**
 * Defines the entities and attributes required to support the main classes in the Dvcs plugin.
 */
public interface DvcsSchema {

    /*
    E_XXXX for entity classes.
    I_XXXX for indexes.
    */

    /**
     * Index used to for anchoring. Maps path uid to changeset id.
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_COMMIT_SHA1 = new _EntityClass(1100L);

    /**
     * Contains a set of head documents, one per branch
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_BRANCH_HEADS = new _EntityClass(1101L);

    /**
     * attributes mapping from branch name to head doc.
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_BRANCH_NAMES = new _EntityClass(1102L);

    /**
     * Map from a revision to a set of parent revisions
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_COMMIT_PARENTS = new _EntityClass(1103L);

    /**
     * attributes mapping from a tag name tag head doc.
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_TAG_NAMES = new _EntityClass(1106L);

    /**
     * Contains a set of head documents, one per tag
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_TAG_HEADS = new _EntityClass(1107L);

    /**
     * Stores the tail of a branch. Replaced with {@link #E_BRANCH_TAIL} and {@link #I_BRANCH_TAIL}
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_BRANCH_TAIL = new _EntityClass(1108L);

    /**
     * Index used to find the branch tail.
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_I_BRANCH_TAIL = new _EntityClass(1109L);

    /**
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_BRANCH = new _EntityClass(1113L);

    /**
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_E_COMMIT_CHILDREN = new _EntityClass(1115L);

    /**
     * Index used to find the head file doc for a commit.
     *
     * @deprecated No longer used
     */
    @Deprecated
    _EntityClass DEPRECATED_I_REVID_COMMITNUM = new _EntityClass(1007L);

    /**
     * Index ids run 1000 to 1007, with 1007 still held by DEPRECATED_I_REVID_COMMITNUM, so each
     * number in that range is already taken.
     */
    _EntityClass I_PATHID_COMMIT = new _EntityClass(1000L);

    _EntityClass I_REVID_DESTHASH = new _EntityClass(1001L);

    _EntityClass I_REVID_SRCHASH = new _EntityClass(1002L);

    /**
     * Same two names as I_REVID_DESTHASH in the opposite order, under its own id 1003.
     */
    _EntityClass I_DESTHASH_REVID = new _EntityClass(1003L);

    _EntityClass I_REVID_PATHID = new _EntityClass(1004L);

    _EntityClass I_BRANCH_PATHID_COMMIT = new _EntityClass(1005L);

    _EntityClass I_REVID_DESTMODE = new _EntityClass(1006L);

    /**
     * Entity ids run 1100 to 1118. The deprecated constants above still hold 1100 to 1103, 1106 to
     * 1109, 1113 and 1115.
     */
    _EntityClass E_CONTENT_SHA1 = new _EntityClass(1104L);

    /**
     * Stores all commits (well, actually a doc per commit)
     */
    _EntityClass E_COMMITS = new _EntityClass(1105L);

    /**
     * Has the tail of a branch.
     */
    _EntityClass E_BRANCH_TAIL = new _EntityClass(1110L);

    /**
     * Index used to find the branch tail.
     */
    _EntityClass I_BRANCH_TAIL = new _EntityClass(1111L);

    /**
     * Marks merge commits.
     */
    _EntityClass E_MERGE_COMMIT = new _EntityClass(1112L);

    /**
     * sub-branch entity
     */
    _EntityClass E_SUB_BRANCH = new _EntityClass(1114L);

    /**
     * Marks whether the changeset's date was adjusted to be after all its parents
     */
    _EntityClass E_DATE_ADJUSTED = new _EntityClass(1116L);

    /**
     * Marks whether the changeset was added to one or more subbranches
     */
    _EntityClass E_CHANGESET_ADDED = new _EntityClass(1117L);

    /**
     * Marks whether the changeset was updated after initial indexing (eg to add to a subbranch)
     */
    _EntityClass E_CHANGESET_UPDATED = new _EntityClass(1118L);


    /**
     * Git view of the schema. The entity classes here are the same objects as the top-level
     * constants, so they carry the same ids.
     */
    interface Git {

        /**
         * Aliases DvcsSchema.I_REVID_DESTHASH rather than making a new _EntityClass, so Git code
         * and shared code both use id 1001.
         */
        _EntityClass I_REVID_DESTHASH = DvcsSchema.I_REVID_DESTHASH;

        _EntityClass I_REVID_SRCHASH = DvcsSchema.I_REVID_SRCHASH;

        _EntityClass I_DESTHASH_REVID = DvcsSchema.I_DESTHASH_REVID;

        _EntityClass E_CONTENT_SHA1 =  DvcsSchema.E_CONTENT_SHA1;

        _EntityClass I_REVID_DESTMODE = DvcsSchema.I_REVID_DESTMODE;

        /**
         * The only value defined in this interface rather than aliased from the top level.
         */
        _Attribute A_EMAIL = new _Attribute(1000);
    }

    /**
     * Hg view of the schema. Like Git, it aliases the top-level entity classes, so both views
     * share ids 1007 and 1110 to 1116.
     */
    interface Hg {

        /**
         * Kept as an alias so Hg code can still name the retired index 1007.
         */
        @Deprecated
        _EntityClass DEPRECATED_I_REVID_COMMITNUM = DvcsSchema.DEPRECATED_I_REVID_COMMITNUM;

        _EntityClass E_BRANCH_TAIL = DvcsSchema.E_BRANCH_TAIL;

        _EntityClass I_BRANCH_TAIL = DvcsSchema.I_BRANCH_TAIL;

        _EntityClass E_MERGE_COMMIT = DvcsSchema.E_MERGE_COMMIT;

        _EntityClass E_DATE_ADJUSTED = DvcsSchema.E_DATE_ADJUSTED;

        /**
         * Attributes for documents of type {@link #E_COMMITS}
         */
        interface HgChangeSetInfo {

            /**
             * commit number, from mercurial
             *
             * @deprecated No longer used
             */
            @Deprecated
            _Attribute DEPRECATED_A_COMMIT_NUM = new _Attribute(1101L);

            /**
             * The changesets that are a child in the same sub-branch
             */
            _Attribute A_SUB_BRANCH = new _Attribute(1102);

            /**
             * Marks whether the changeset's date was adjusted to be after all its parents
             */
            _Attribute A_DATE_ADJUSTED = new _Attribute(1103L);
        }

    }

    /**
     * Attributes for documents of type {@link #E_COMMITS}
     */
    interface DvcsChangeSetInfo {

        /**
         * RevIDs of parents.
         *
         * @deprecated No longer used
         */
        @Deprecated
        _Attribute DEPRECATED_A_PARENTS = new _Attribute(1001L);

        /**
         * tag names
         *
         * @deprecated No longer used
         */
        @Deprecated
        _Attribute DEPRECATED_A_TAGS = new _Attribute(1002L);

        /**
         * Repo specific attributes (subclasses add more at SUBCLASS_ATTR_START + n)
         */
        long SUBCLASS_ATTR_START = 1100L;
    }

    /**
     * Data for handling cross sub branch path scoping
     */
    interface SubBranchInfo {
        /**
         * Same object as E_SUB_BRANCH (id 1114). The attribute ids below are numbered from 1
         * within this entity.
         */
        _EntityClass ENTITY = E_SUB_BRANCH;

        // A unique id for the parent branch - if no parent branch, set to itself.
        _Attribute A_PARENT_ID = new _Attribute(1L);
        // A unique id for the branch that contains merges into this changeset's commit branch.
        _Attribute A_MERGE_ID = new _Attribute(2L);
        // The last changeset on this branch.  Will only exist if this commit is the tail of that branch.
        _Attribute A_LAST_ON_BRANCH_ID = new _Attribute(3L);
        // The changeset id of the parent of this commit.  Will only exist if the only parent of this commit has a different tagBranchId.
        _Attribute A_PARENT_SUBBRANCH_ID = new _Attribute(4L);
        // List of changeset ids that are the direct children of this changeset, and have this changeset as their only parent.
        _Attribute A_CHILD_SUBBRANCH_IDS = new _Attribute(5L);
    }
}
