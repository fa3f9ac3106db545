package com.atlassian.fisheye.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class DbUtil {
    /**
     * Returns the distinct strings for the leading id of each key under longToLong. Ids with no
     * string in stringTable are skipped.
     */
    public static Set<String> getStringKeysFromLongToLong(InfinityDbHandle dbh, _EntityClass longToLong, UniqueStringTable stringTable) throws DbException {
        Set<String> result = new HashSet<String>();
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            cu.append(longToLong);
            int pl = cu.length();
            while (db.next(cu, pl)) {
                long tagId = cu.longAt(pl);
                String str = stringTable.get(tagId);
                if (str != null) result.add(str);
                // Cutting the key after the id and appending infinity makes the next step jump to
                // the following id. For keys (7,1), (7,2), (9,1), only 7 and 9 are looked up.
                int pl2 = cu.skipLong(pl);
                cu.setLength(pl2).appendInfinity(); // skip any other values under the same key
            }

            return result;

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }

    }

    /**
     * Returns null if the last column read from the result set was SQL NULL, otherwise the passed value.
     *
     * @param rs  the result set to check
     * @param val the value read from the last column
     * @return null if the column was null, otherwise the passed value
     */
    public static <T> T maybeNull(ResultSet rs, T val) throws SQLException {
        // JDBC primitive getters return 0 or false for SQL NULL, so val alone cannot show a null.
        // This must be called straight after the getter that produced val.
        if (rs.wasNull()) {
            return null;
        } else {
            return val;
        }
    }
}
