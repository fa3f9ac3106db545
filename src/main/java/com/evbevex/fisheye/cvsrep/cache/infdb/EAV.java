/*
 * Supplies the entity-class constants under which the stores in this package keep their records:
 * DirInfoEAV writes its extras under DIR_INFO_EXTRA, and FileHistEAV writes its file histories
 * under FILE_INFO, each entity keyed by a path id.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._Schema;

/**
 * Numbers identifying stored entity classes. DIR_INFO_EXTRA reuses the common directory entity, so
 * CVS directory extras share its records.
 */
public interface EAV {

    public static final _Schema SCHEMA = CommonSchema.SCHEMA;

    public static final _EntityClass PROP_STORE = new _EntityClass(1000L);
    public static final _EntityClass DIR_INFO_EXTRA = CommonSchema.DirInfo.ENTITY;
    /**
     * FileHistEAV.makeEav opens its entities under this class, using the path id as the key.
     */
    public static final _EntityClass FILE_INFO = new _EntityClass(1002L);
    public static final _EntityClass DEPRECATED_CHANGESET_ID_DB = new _EntityClass(1003L);
    public static final _EntityClass DEPRECATED_E_CSID_TO_REVID = new _EntityClass(1004L);
    public static final _EntityClass E_ISCSMARKER_TO_REVID = new _EntityClass(1005L);
    public static final _EntityClass E_CSTODO_TO_REVID = new _EntityClass(1006L);

}
