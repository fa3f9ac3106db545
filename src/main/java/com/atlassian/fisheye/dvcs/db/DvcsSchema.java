package com.atlassian.fisheye.dvcs.db;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

/**
 * Schema keys for the DVCS indices, entities and attributes.
 */
public interface DvcsSchema
{
    //**** Indices ****//

    /**
     * Maps a path ID to a commit hash
     *
     * KEY: path ID / datestamp / commit hash / kind
     */
    _EntityClass I_PATHID_COMMIT = new _EntityClass(1000);

    /**
     * Maps a revision ID to a directory path hash
     *
     * KEY: directory path hash / filename
     *
     * This maps a revision ID to a directory path hash/filename pair. The directory path hash can then be used
     * with the path database to resolve a full file path.
     *
     * Unlike other index fields that represent the same kind of data that were previously maintained as 40
     * char hex encoded strings, the directory path hash field is stored as a 20-byte binary key. It always
     * represents a SHA-1 hash and therefore will comparison issues between the hex encoded and non-hex encoded
     * forms. A second difference between other similar indices is that this is not always a SHA-1 hash of the
     * entire file path - it may represent any parent directory path (including the root directory).
     */
     _EntityClass I_REVID_DESTHASH = new _EntityClass(1001);

    /**
     * Maps a revision ID to a source hash
     *
     * KEY: source hash / filename
     *
     * This maps a revision ID to a source hash/filename pair. The source hash can then be used
     * with the path database to resolve a full file path.
     *
     * Unlike other index fields that represent the same kind of data that were previously maintained as 40
     * char hex encoded strings, the source field is stored as a 20-byte binary key. It always
     * represents a SHA-1 hash and therefore will comparison issues between the hex encoded and non-hex encoded
     * forms.
     */
     _EntityClass I_REVID_SRCHASH = new _EntityClass(1002);

    /**
     * Maps a "hash/path" to "revision ID".
     *
     * KEY: hash / path / revision ID
     */
     _EntityClass I_DESTHASH_REVID = new _EntityClass(1003);

    /**
     * Maps a revision id to a full path
     *
     * KEY: revision id / suffix
     */
     _EntityClass I_REVID_PATHID = new _EntityClass(1004);

    /**
     * Maps a branch to a path and commit hash.
     *
     * KEY: branch ID / path ID / datestamp / commit hash
     */
     _EntityClass I_BRANCH_PATHID_COMMIT = new _EntityClass(1005);

    /**
     * Maps a revision ID to a filemode and has
     *
     * KEY: mode / filename
     *
     */
    _EntityClass I_REVID_DESTMODE = new _EntityClass(1006);

    /**
     * This index is no longer in use.
     *
     * KEY: revid / commit number / parent id
     */
    @Deprecated
     _EntityClass DEPRECATED_I_REVID_COMMITNUM = new _EntityClass(1007);

    //**** Entities ****//

    /**
     * Maps attributes to the commit hash with which it is associated
     */
     _EntityClass E_CONTENT_SHA1 = new _EntityClass(1104);

    /**
     * The set of known commit hashes
     *
     * KEY: commit hash
     */
     _EntityClass E_COMMITS = new _EntityClass(1105);

    /**
     * Maps full commit hash to array of [branch], [numeric datestamp]
     *
     * KEY: commit hash
     *
     * This identifies the potential tail of an interesting branch. A different mechanism is used
     * for branches linked to a different repo, which are described against in the value of
     * I_BRANCH_TAIL
     *
     */
     _EntityClass E_BRANCH_TAIL = new _EntityClass(1110);

    /**
     * Maps repo/branch to array of [commit hash], [numeric datestamp]
     *
     * KEY: repo key, branch name, datestamp
     */
     _EntityClass I_BRANCH_TAIL = new _EntityClass(1111);

    /**
     * Retired entity numbers stay declared so they are not reused. Together with those below and
     * above, 1100 through 1118 are all taken.
     */
    @Deprecated
     _EntityClass   DEPRECATED_E_COMMIT_SHA1 = new _EntityClass(1100);
    @Deprecated
     _EntityClass   DEPRECATED_E_BRANCH_HEADS = new _EntityClass(1101);
    @Deprecated
     _EntityClass   DEPRECATED_E_BRANCH_NAMES = new _EntityClass(1102);
    @Deprecated
     _EntityClass   DEPRECATED_E_COMMIT_PARENTS = new _EntityClass(1103);
    @Deprecated
     _EntityClass   DEPRECATED_E_TAG_NAMES = new _EntityClass(1106);
    @Deprecated
     _EntityClass   DEPRECATED_E_TAG_HEADS = new _EntityClass(1107);
    @Deprecated
     _EntityClass   DEPRECATED_E_BRANCH_TAIL = new _EntityClass(1108);
    @Deprecated
     _EntityClass   DEPRECATED_I_BRANCH_TAIL = new _EntityClass(1109);
    @Deprecated
     _EntityClass   DEPRECATED_E_BRANCH = new _EntityClass(1113);
    @Deprecated
     _EntityClass   DEPRECATED_E_COMMIT_CHILDREN = new _EntityClass(1115);

     /**
      * Every _EntityClass number in this schema must be distinct. The next free number in the 1100
      * range is 1119.
      */
     _EntityClass   E_MERGE_COMMIT = new _EntityClass(1112);
     _EntityClass   E_DATE_ADJUSTED = new _EntityClass(1116);
     _EntityClass   E_CHANGESET_ADDED = new _EntityClass(1117);
     _EntityClass   E_CHANGESET_UPDATED = new _EntityClass(1118);

     /**
      * The entity whose attributes SubBranchInfo declares.
      */
     _EntityClass E_SUB_BRANCH = new _EntityClass(1114);

    //**** Git ****//
    interface   Git
    {

        //**** Indices ****//

        /**
         * Maps a revision ID to a directory path hash
         *
         * KEY: directory path hash / filename
         *
         * This maps a revision ID to a directory path hash/filename pair. The directory path hash can then be used
         * with the path database to resolve a full file path.
         *
         * Unlike other index fields that represent the same kind of data that were previously maintained as 40
         * char hex encoded strings, the directory path hash field is stored as a 20-byte binary key. It always
         * represents a SHA-1 hash and therefore will comparison issues between the hex encoded and non-hex encoded
         * forms. A second difference between other similar indices is that this is not always a SHA-1 hash of the
         * entire file path - it may represent any parent directory path (including the root directory).
         */
         _EntityClass I_REVID_DESTHASH = DvcsSchema.I_REVID_DESTHASH;

        /**
         * Maps a revision ID to a source hash
         *
         * KEY: source hash / filename
         *
         * This maps a revision ID to a source hash/filename pair. The source hash can then be used
         * with the path database to resolve a full file path.
         *
         * Unlike other index fields that represent the same kind of data that were previously maintained as 40
         * char hex encoded strings, the source field is stored as a 20-byte binary key. It always
         * represents a SHA-1 hash and therefore will comparison issues between the hex encoded and non-hex encoded
         * forms.
         */
         _EntityClass I_REVID_SRCHASH = DvcsSchema.I_REVID_SRCHASH;

        /**
         * Maps a "hash/path" to "revision ID".
         *
         * KEY: hash / path / revision ID
         */
         _EntityClass I_DESTHASH_REVID = DvcsSchema.I_DESTHASH_REVID;

        //**** Attributes ****//
        /**
         * Maps a revision ID to a content hash / destmode
         *
         * VALUE: SHA-1 content hash / destmode
         */
         _EntityClass   E_CONTENT_SHA1 = DvcsSchema.E_CONTENT_SHA1;

         /**
          * These Git members alias the shared DvcsSchema constants and add no numbers of their
          * own. Only A_EMAIL declares a new number.
          */
         _EntityClass   I_REVID_DESTMODE = DvcsSchema.I_REVID_DESTMODE;

        /**
         * Maps the commit hash to the email of the commiter. Will only be present if the setting to show users by their email has been chosen
         */
        _Attribute A_EMAIL = new _Attribute(1000);
    }
    //**** Hg ****//
    interface   Hg
    {

        /**
         * Aliases of the shared constants, so Hg code and shared code address the same keys.
         */
        @Deprecated
         _EntityClass DEPRECATED_I_REVID_COMMITNUM = DvcsSchema.DEPRECATED_I_REVID_COMMITNUM;

         _EntityClass   E_BRANCH_TAIL = DvcsSchema.E_BRANCH_TAIL;

         _EntityClass   I_BRANCH_TAIL = DvcsSchema.I_BRANCH_TAIL;

         _EntityClass E_MERGE_COMMIT = DvcsSchema.E_MERGE_COMMIT;

         _EntityClass E_DATE_ADJUSTED = DvcsSchema.E_DATE_ADJUSTED;

        interface   HgChangeSetInfo
        {
            /**
             * Hg changeset attributes start at 1101, above SUBCLASS_ATTR_START (1100). They stay
             * clear of the shared changeset attributes 1001 and 1002.
             */
            @Deprecated
             _Attribute   DEPRECATED_A_COMMIT_NUM = new _Attribute(1101);
             _Attribute A_SUB_BRANCH = new _Attribute(1102);
             _Attribute A_DATE_ADJUSTED = new _Attribute(1103);
        }
    }

    /**
     * Attributes shared by all DVCS changesets. Both are deprecated, but keep their numbers.
     */
    interface DvcsChangeSetInfo
    {
        @Deprecated
         _Attribute   DEPRECATED_A_PARENTS = new _Attribute(1001);
        @Deprecated
         _Attribute   DEPRECATED_A_TAGS = new _Attribute(1002);
        /**
         * Changeset attributes of a specific DVCS are numbered from here upward. For example, Hg
         * uses 1101 to 1103.
         */
        long SUBCLASS_ATTR_START = 1100;
    }

    interface   SubBranchInfo
    {
         _EntityClass   ENTITY = DvcsSchema.E_SUB_BRANCH;
         /**
          * Sub-branch attributes use numbers 1 to 5. A new one must take a number not listed here.
          */
         _Attribute A_PARENT_ID = new _Attribute(1);
         _Attribute A_MERGE_ID = new _Attribute(2);
         _Attribute A_LAST_ON_BRANCH_ID = new _Attribute(3);
         _Attribute A_PARENT_SUBBRANCH_ID = new _Attribute(4);
         _Attribute A_CHILD_SUBBRANCH_IDS = new _Attribute(5);
    }
}
