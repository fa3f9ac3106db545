/*
 * Fixes the numeric identifiers of the Subversion attributes and entity classes used in the
 * database. Index classes take the numbers 1000 to 1009 and entity classes 1100 to 1109;
 * SvnChangeSetDAO stores revision properties under E_CHANGESET_REV_PROPERTIES as (change set id,
 * key id, value id) and keeps the ordered change set id index under E_SVN_CSID. Since these
 * numbers become part of stored keys, changing one would leave existing data under the old number.
 */
package com.evbevex.fisheye.svn.db;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

public class SvnSchema {

    public static interface SvnRevInfoAttrs {
        _Attribute A_COPY_SRC_PATH = new _Attribute(1000);
        _Attribute A_COPY_SRC_REV = new _Attribute(1001);
        _Attribute A_DIFF_VALID = new _Attribute(1002);
    };

    public static interface SvnChangeSetInfo {
        /**
         * Applied to change set entities, where it carries the tag parent strings read and written
         * by SvnChangeSetDAO.
         */
        _Attribute A_TAG_PARENT = new _Attribute(1001);
    }

    public static final _EntityClass I_PATHID_CHANGESETID = new _EntityClass(1000);
    public static final _EntityClass I_LOGICALPATHID_CSID_REVID = new _EntityClass(1001);
    public static final _EntityClass I_CHANGESETID_REVID = new _EntityClass(1002);
    public static final _EntityClass I_LOGICALPATHID_REVID = new _EntityClass(1003);
    public static final _EntityClass I_LOGICALDIR_FILETYPE_REVID = new _EntityClass(1004);
    public static final _EntityClass I_LOGICALPARENTPATHS_TO_REVID = new _EntityClass(1005);
    public static final _EntityClass I_REVID_TO_PATHID = new _EntityClass(1006);
    public static final _EntityClass I_LOGICALDIRID_REVID = new _EntityClass(1007);
    public static final _EntityClass I_TAGPATHID_CHANGESETID = new _EntityClass(1008);
    public static final _EntityClass I_TAGGEDPATHID_TAGGEDCHANGESET_TAGGINGCHANGESET = new _EntityClass(1009);

    public static final _EntityClass DEPRECATED_E_SVN_REVISION = new _EntityClass(1100);
    public static final _EntityClass E_PROP_KEYS = new _EntityClass(1101);
    public static final _EntityClass E_PROP_VALUES = new _EntityClass(1102);
    public static final _EntityClass E_PROPERTIES = new _EntityClass(1103);
    public static final _EntityClass E_LOGICAL_PATHS = new _EntityClass(1104);
    public static final _EntityClass E_TAG_PATHS = new _EntityClass(1105);
    public static final _EntityClass E_CHANGESET_REV_PROPERTIES = new _EntityClass(1106);
    public static final _EntityClass E_REMOVED_PROPERTIES = new _EntityClass(1107);
    public static final _EntityClass E_TAGOPS = new _EntityClass(1108);

    public static final _EntityClass E_SVN_CSID = new _EntityClass(1109);

}
