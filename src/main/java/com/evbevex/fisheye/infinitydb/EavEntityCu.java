/*
 * Reads and writes the attribute values of one entity stored in an _ItemSpace, with each entry
 * laid out as entity class, primary key, attribute, then value. One working _Cu holds the entity
 * class and key as a fixed prefix: every method appends an attribute and value, calls the
 * _ItemSpace, and cuts the _Cu back to that prefix in a finally block, so each call leaves it
 * ready for the next even when it throws. Update methods replace what follows the attribute, add
 * methods insert a further value beside any existing ones, and the UniqueStringTable variants
 * store string ids in place of text. Index and inversion methods pass the stored key to those
 * helpers. Because all methods share one _Cu, an instance must be used by one thread at a time.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.RevisionDateRange;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._Inversion;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EavEntityCu {
    private final _ItemSpace db;
    /**
     * Working buffer; between calls it always holds exactly the entity and key prefix.
     */
    private final _Cu cu;
    /**
     * The key on its own, without the entity prefix, used by the index and inversion methods and
     * by getPk.
     */
    private final _Cu pkVal;
    /**
     * Length restored by every finally block; e.g. if the entity and key take 12, cuPkLen is 12,
     * and any attribute or value appended during a call is dropped afterwards.
     */
    private final int cuPkLen;

    public EavEntityCu(_ItemSpace db, _EntityClass entity, _Cu pk) {
        this.db = db;
        cu = _Cu.alloc().append(entity).append(pk);
        pkVal = _Cu.alloc(pk);
        cuPkLen = cu.length();
    }

    public EavEntityCu(_ItemSpace db, _EntityClass entity, long pk) {
        this(db, entity, _Cu.alloc().append(pk));
    }

    public EavEntityCu(_ItemSpace db, _EntityClass entity, String pk) {
        this(db, entity, _Cu.alloc().append(pk));
    }

    public _Cu getPk() {
        return _Cu.alloc(pkVal);
    }

    /**
     * Inserts the bare entity-and-key entry only when it is absent, so repeated calls do not add
     * it twice.
     */
    public void createPK() throws IOException {
        try {
            if (!db.exists(cu))
                db.insert(cu);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * The length reached after the attribute is passed to db.update as the fixed part, and the
     * value follows it.
     */
    public void updateValue(_Attribute attr, _Cu val) throws IOException {
        try {
            cu.append(attr);
            int pl = cu.length();
            cu.append(val);
            db.update(cu, pl);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /////////// normal _Attributes //////////////

    public void updateBoolean(_Attribute attr, boolean val) throws IOException {
        try {
            cu.append(attr);
            int pl = cu.length();
            cu.append(val);
            db.update(cu, pl);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Stored as a long, which getInt and getInts later narrow back to int.
     */
    public void updateInt(_Attribute attr, int val) throws IOException {
        updateLong(attr, val);
    }

    public void updateLong(_Attribute attr, long val) throws IOException {
        try {
            cu.append(attr);
            int pl = cu.length();
            cu.append(val);
            db.update(cu, pl);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * The key joins the fixed part passed to update, so each key keeps its own value and the other
     * keys under the same attribute are left alone.
     */
    public void updateKeyedValue(_Attribute attr, long key, long value) throws IOException {
        try {
            cu.append(attr).append(key);
            int pl = cu.length();
            cu.append(value);
            db.update(cu, pl);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * db.next, with the attribute end as the fixed length, visits every entry that
     * updateKeyedValue stored. Each entry holds the key and then the value as two longs, and
     * skipLong finds where the value starts. A later duplicate key overwrites an earlier one in
     * the map.
     */
    public Map<Long, Long> getKeyValueMap(_Attribute attr) throws IOException {
        Map<Long, Long> keyValueMap = new HashMap<Long, Long>();
        try {
            cu.append(attr);
            final int keyOffset = cu.length();
            while (db.next(cu, keyOffset)) {
                long key = cu.longAt(keyOffset);
                final int valueOffset = cu.skipLong(keyOffset);
                long value = cu.longAt(valueOffset);
                keyValueMap.put(key, value);
            }
        } finally {
            cu.setLength(cuPkLen);
        }

        return keyValueMap;
    }

    /**
     * All elements follow the fixed part, so the whole array forms one value, which getLongArray
     * reads back; an empty array stores only the attribute.
     */
    public void updateLongArray(_Attribute attr, long value[]) throws IOException {
        try {
            cu.append(attr);
            int pl = cu.length();
            for (int i = 0; i < value.length; i++)
                cu.append(value[i]);
            db.update(cu, pl);
        } finally {
            cu.setLength(cuPkLen);
        }
    }


    public void updateString(_Attribute attr, String val) throws IOException {
        try {
            // Null clears the attribute instead of storing a value.
            if (val == null) {
                deleteValues(attr);
            } else {
                cu.append(attr);
                int pl = cu.length();
                cu.append(val);
                db.update(cu, pl);
            }
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Stores the string's id from the table rather than its text; old values are removed first, so
     * only this one remains.
     */
    public void updateString(UniqueStringTable stringTable, _Attribute attr, String value) throws IOException, DbException {
        try {
            deleteValues(attr);
            addLong(attr, stringTable.add(value));
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Deletes all existing values, then inserts each string as its own entry.
     */
    public void updateStrings(_Attribute attr, List<String> values) throws IOException {
        try {
            deleteValues(attr);
            for (String val : values)
                addString(attr, val);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Stores each string's id after its list position, so every entry holds the attribute, the
     * index, then the id; e.g. ["a", "b"] becomes the entries (0, id of a) and (1, id of b).
     * getStringsOrdered skips over the index to read the id.
     */
    public void updateStringsOrdered(UniqueStringTable stringTable, _Attribute attr, List<String> values) throws IOException, DbException {
        try {
            deleteValues(attr);
            for (int index = 0; index < values.size(); index++) {
                // Reset on each pass because insert leaves the previous entry's index and id in
                // cu.
                cu.setLength(cuPkLen);
                cu.append(attr);
                cu.append(index);
                cu.append(stringTable.add(values.get(index)));
                db.insert(cu);
            }
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void updateStrings(UniqueStringTable stringTable, _Attribute attr, Collection<String> values) throws IOException, DbException {
        try {
            deleteValues(attr);
            for (String val : values) {
                addLong(attr, stringTable.add(val));
            }
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void addString(_Attribute attr, String val) throws IOException {
        try {
            cu.append(attr);
            cu.append(val);
            db.insert(cu);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void addLong(_Attribute attr, long val) throws IOException {
        try {
            cu.append(attr);
            cu.append(val);
            db.insert(cu);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void addInt(_Attribute attr, int val) throws IOException {
        addLong(attr, val);
    }

    /**
     * Returns whether a new entry was inserted; if an equal value already exists, the store is
     * left unchanged.
     */
    public boolean addNoDupLong(_Attribute attr, long val) throws IOException {
        boolean added = false;
        try {
            cu.append(attr);
            cu.append(val);
            if (!db.exists(cu)) {
                db.insert(cu);
                added = true;
            }
        } finally {
            cu.setLength(cuPkLen);
        }
        return added;
    }

    /**
     * Returns whether an entry was removed; a value that is not stored is a no-op.
     */
    public boolean deleteLong(_Attribute attr, long val) throws IOException {
        boolean deleted = false;
        try {
            cu.append(attr);
            cu.append(val);
            if (db.exists(cu)) {
                db.delete(cu);
                deleted = true;
            }
        } finally {
            cu.setLength(cuPkLen);
        }
        return deleted;
    }

    public int getInt(_Attribute attr, int defaultValue) throws IOException {
        return (int) getLong(attr, defaultValue);
    }

    /**
     * Returns the value of the entry that db.next reaches first under the attribute; any further
     * values are ignored.
     */
    public long getLong(_Attribute attr, long defaultValue) throws IOException {

        try {
            cu.append(attr);
            final int valueOffset = cu.length();
            return db.next(cu, valueOffset) ? cu.longAt(valueOffset) : defaultValue;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public LongList getLongs(_Attribute attr) throws IOException {
        try {
            LongList result = new LongArrayList();

            cu.append(attr);
            final int valueOffset = cu.length();
            while (db.next(cu, valueOffset))
                result.add(cu.longAt(valueOffset));

            return result;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Returns null when the attribute has no entry. Otherwise it reads every long after the
     * attribute in the entry it found, growing the array by one each step; e.g. an entry holding
     * 4, 7, 9 yields {4, 7, 9} after three copies.
     */
    public long[] getLongArray(_Attribute attr) throws IOException {
        try {
            cu.append(attr);
            final int valueOffset = cu.length();
            if (!db.next(cu, valueOffset))
                return null;
            long value[] = null;
            for (int nextValueOffset = valueOffset; nextValueOffset < cu.length(); nextValueOffset = cu.skipLong(nextValueOffset)) {
                long newVal[];
                if (value != null) {
                    newVal = new long[value.length + 1];
                    System.arraycopy(value, 0, newVal, 0, value.length);
                    value = newVal;
                } else
                    value = new long[1];
                value[value.length - 1] = cu.longAt(nextValueOffset);
            }
            return value;
        } finally {
            cu.setLength(cuPkLen);
        }
    }


    public boolean getBoolean(_Attribute attr, boolean defaultValue) throws IOException {
        try {
            cu.append(attr);
            final int valueOffset = cu.length();
            return db.next(cu, valueOffset) ? cu.booleanAt(valueOffset) : defaultValue;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public String getString(_Attribute attr, String defaultValue) throws IOException {
        try {
            cu.append(attr);
            final int valueOffset = cu.length();
            return db.next(cu, valueOffset) ? cu.stringAt(valueOffset) : defaultValue;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * An id of -1 means absent; an id the table cannot resolve also falls back to defaultValue.
     */
    public String getString(UniqueStringTable stringTable, _Attribute attr, String defaultValue) throws IOException, DbException {
        String result = defaultValue;
        long id = getLong(attr, -1);
        if (id != -1) {
            String value = stringTable.get(id);
            if (value != null) {
                result = value;
            }
        }
        return result;
    }

    public List<String> getStrings(_Attribute attr) throws IOException {
        try {
            List<String> result = new LinkedList<String>();
            cu.append(attr);
            final int valueOffset = cu.length();
            while (db.next(cu, valueOffset)) {
                result.add(cu.stringAt(valueOffset));
            }
            return result;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Each stored value is an id resolved through the table, and whatever the table returns, even
     * null, is added.
     */
    public List<String> getStrings(UniqueStringTable stringTable, _Attribute attr) throws IOException, DbException {
        try {
            List<String> result = new LinkedList<String>();
            cu.append(attr);
            final int valueOffset = cu.length();
            while (db.next(cu, valueOffset)) {
                result.add(stringTable.get(cu.longAt(valueOffset)));
            }
            return result;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Each entry holds an index and then an id, so skipLong steps over the index before the id is
     * read.
     */
    public List<String> getStringsOrdered(UniqueStringTable stringTable, _Attribute attr) throws IOException, DbException {
        try {
            List<String> result = new LinkedList<String>();
            cu.append(attr);
            final int listIndexOffset = cu.length();
            while (db.next(cu, listIndexOffset)) {
                final int valueOffset = cu.skipLong(listIndexOffset);
                result.add(stringTable.get(cu.longAt(valueOffset)));
            }
            return result;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public List<Integer> getInts(_Attribute attr) throws IOException {
        try {
            List<Integer> result = new LinkedList<Integer>();
            cu.append(attr);
            final int valueOffset = cu.length();
            while (db.next(cu, valueOffset))
                result.add((int) cu.longAt(valueOffset));
            return result;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Parsing starts right after the attribute; readFromCursor decides how much of the entry it
     * reads.
     */
    public RevisionDateRange getRevisionDateRange(_Attribute attr, RevisionDateRange defaultValue) throws IOException {
        try {
            cu.append(attr);
            int off = cu.length();
            if (!db.next(cu, off))
                return defaultValue;

            RevisionDateRange val = new RevisionDateRange();
            val.readFromCursor(cu, off);

            return val;
        } finally {
            cu.setLength(cuPkLen);
        }
    }


    /**
     * Appends the value part of the first entry under att, from offsetOfValue to the end, onto
     * result without clearing result first.
     */
    public boolean getValue(_Attribute att, _Cu result) throws IOException {
        try {
            cu.append(att);
            final int offsetOfValue = cu.length();
            if (!db.next(cu, offsetOfValue))
                return false;

            result.append(cu, offsetOfValue);
            return true;
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * With nothing appended after the prefix, db.first looks for any entry under this entity and
     * key.
     */
    public boolean exists() throws IOException {
        try {
            final int offsetOfValue = cu.length();

            return db.first(cu, offsetOfValue);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * db.first is called again on each pass to find the next remaining entry under the attribute;
     * the loop ends when none is left.
     */
    public void deleteValues(_Attribute attr) throws IOException {
        try {
            cu.append(attr);
            final int valueOffset = cu.length();
            while (db.first(cu, valueOffset))
                db.delete(cu);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * The same loop with only the entity and key fixed, so it removes every attribute entry and
     * also the bare entry made by createPK.
     */
    public void deleteEntity() throws IOException {
        try {
            final int valueOffset = cu.length();
            while (db.first(cu, valueOffset))
                db.delete(cu);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * A null string clears the inversion for this key; otherwise the string is put in a new _Cu
     * and passed with pkVal as the new value.
     */
    public void updateStringInversion(_Inversion inversion, String str) throws IOException {
        try {
            if (str == null) {
                inversion.clear(db, pkVal);
            } else {
                _Cu val = _Cu.alloc();
                val.append(str);
                inversion.update(db, pkVal, val);
            }
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void updateValueIndex(SimpleIndex index, _Cu val) throws IOException {
        try {
            index.update(db, pkVal, val);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void updateStringIndex(SimpleIndex index, String str) throws IOException {
        try {
            if (str == null) {
                index.clear(db, pkVal);
            } else {
                _Cu val = _Cu.alloc();
                val.append(str);
                index.update(db, pkVal, val);
            }
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    /**
     * Wraps the long in a new single-component _Cu before passing it to the inversion with pkVal.
     */
    public void updateLongInversion(_Inversion inversion, long l) throws IOException {
        try {
            _Cu val = _Cu.alloc();
            val.append(l);
            inversion.update(db, pkVal, val);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void updateLongIndex(SimpleIndex inversion, long l) throws IOException {
        try {
            _Cu val = _Cu.alloc();
            val.append(l);
            inversion.update(db, pkVal, val);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void updateBooleanInversion(_Inversion inversion, boolean v) throws IOException {
        try {
            _Cu val = _Cu.alloc();
            val.append(v);
            inversion.update(db, pkVal, val);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

    public void deleteInversion(_Inversion inversion) throws IOException {
        try {
            inversion.clear(db, pkVal);
        } finally {
            cu.setLength(cuPkLen);
        }
    }

}
