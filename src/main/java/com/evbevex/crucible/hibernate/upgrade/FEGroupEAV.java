/*
 * Reads legacy group data from an entity-attribute-value item space. listGroupNames scans keys
 * under the group entity class to collect group names. listUsernamesForGroup reads the string
 * values of one attribute of a single group entity. Both methods rethrow IOException as
 * DbException.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public class FEGroupEAV {
    // ---------------------------------------------Entity Class & Attributes

    public static final _EntityClass ENTITY = DB0EAV.FEGROUP;
    public static final _Attribute A_USER = new _Attribute(10); // string
    // --------------------------------------------------------------------------

    private final InfinityDbHandle dbh;

    public FEGroupEAV(InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    public List<String> listGroupNames() {
        _Cu cu;
        try {
            cu = _Cu.alloc();
            List<String> result = new LinkedList<String>();
            cu.append(ENTITY);
            // pl is the length of the entity class prefix; the group name is the key component
            // that starts there.
            final int pl = cu.length();
            _ItemSpace is = dbh.get();
            while (is.next(cu, pl)) {
                String group = cu.stringAt(pl);
                result.add(group);
                // Cutting the cursor back to just after the group name and incrementing its suffix
                // moves the next search beyond this group's items. As a result, each group name is
                // added once rather than once per stored item.
                cu.setLength(cu.skipString(pl));
                cu.incrementSuffix(pl);
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<String> listUsernamesForGroup(String groupName) {
        try {
            _Cu pk = _Cu.alloc();
            pk.append(groupName);
            EavEntityCu eav = new EavEntityCu(dbh.get(), ENTITY, pk);
            // The primary key is just the group name, and the member list is the set of string
            // values stored under A_USER for that entity.
            return eav.getStrings(A_USER);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
