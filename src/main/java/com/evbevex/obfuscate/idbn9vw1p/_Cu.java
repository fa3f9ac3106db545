package com.evbevex.obfuscate.idbn9vw1p;

/**
 * A cursor: a key made of a sequence of encoded components. The key is held in
 * {@code contents} as chars: {@code contents[0]} is the number of key chars, which follow
 * from {@code contents[1]}. Every component starts with a type code char, so keys
 * compare component by component when compared char by char (unsigned):
 * <ul>
 * <li>entity class: code, then its id as a long (4 chars)</li>
 * <li>string: code, each char (0 and 1 escaped), then a 0 terminator</li>
 * <li>attribute: code, then its id as a long</li>
 * <li>boolean: code, then 0 or 1</li>
 * <li>double: code, then the order preserving bits (4 chars)</li>
 * <li>long: code, then the value with the sign bit flipped (4 chars, high first)</li>
 * <li>byte array: code, each byte + 2, then a 0 terminator</li>
 * <li>infinity: code alone; it sorts after every other component</li>
 * </ul>
 * Offsets and lengths are counted in chars.
 */
public final class _Cu implements _CuAppendable {

    static final int ENTITY_CLASS = 1;
    static final int STRING = 2;
    static final int ATTRIBUTE = 3;
    static final int BOOLEAN = 4;
    static final int DOUBLE = 5;
    static final int LONG = 7;
    static final int BYTE_ARRAY = 8;
    static final int INFINITY = 15;

    /**
     * The item length in chars the spaces report as their maximum; a cursor
     * starts with room for it and grows when a longer key is built.
     */
    static final int MAX_LENGTH = 1659;

    /** Disposed cursors kept for reuse; none unless setPoolSize asks for some. */
    private static _Cu[] pool = new _Cu[0];
    private static int pooled;

    /** contents[0] is the key length, the key chars follow. */
    char[] contents;

    private _Cu() {
        contents = new char[MAX_LENGTH + 1];
    }

    public static _Cu alloc() {
        synchronized (_Cu.class) {
            if (pooled > 0) {
                _Cu cu = pool[--pooled];
                pool[pooled] = null;
                return cu;
            }
        }
        return new _Cu();
    }

    /**
     * A new cursor holding a copy of {@code o} when it is a {@code _Cu}, or
     * {@code o} appended as a component otherwise; empty for null.
     */
    public static _Cu alloc(Object o) {
        _Cu cu = alloc();
        if (o != null)
            cu.append(o);
        return cu;
    }

    /**
     * Returns the cursor to the pool, when the pool has room; null is ignored.
     */
    public static void dispose(_Cu cu) {
        if (cu == null)
            return;
        synchronized (_Cu.class) {
            if (pooled < pool.length) {
                for (int i = 0; i < pooled; i++)
                    if (pool[i] == cu)
                        return;
                cu.contents[0] = 0;
                pool[pooled++] = cu;
            }
        }
    }

    public void dispose() {
        dispose(this);
    }

    /**
     * Sets how many disposed cursors are kept for reuse; 0 keeps none.
     */
    public static void setPoolSize(int size) {
        synchronized (_Cu.class) {
            _Cu[] p = new _Cu[Math.max(0, size)];
            pooled = Math.min(pooled, p.length);
            System.arraycopy(pool, 0, p, 0, pooled);
            pool = p;
        }
    }

    // ------------------------------------------------------------------ raw char helpers

    /**
     * Copies {@code byteLength} bytes worth of chars from {@code src} at
     * {@code srcOff} into {@code dst} at {@code dstOff}, high byte first.
     */
    static void copyCharsToBytes(char[] src, int srcOff, byte[] dst, int dstOff, int byteLength) {
        for (int i = 0; i < byteLength / 2; i++) {
            char c = src[srcOff + i];
            dst[dstOff + 2 * i] = (byte) (c >> 8);
            dst[dstOff + 2 * i + 1] = (byte) c;
        }
    }

    /**
     * Returns the number of leading key chars the two keys have in common.
     */
    static int commonLength(char[] x, char[] y) {
        int n = Math.min(x[0], y[0]);
        int i = 0;
        while (i < n && x[i + 1] == y[i + 1])
            i++;
        return i;
    }

    /**
     * Returns the number of leading chars {@code x} has in common with
     * {@code y} from {@code yOff} on.
     */
    static int commonLength(_Cu x, _Cu y, int yOff) {
        int n = Math.min(x.contents[0], y.contents[0] - yOff);
        int i = 0;
        while (i < n && x.contents[i + 1] == y.contents[yOff + i + 1])
            i++;
        return i;
    }

    /**
     * Copies the key in {@code src} into {@code dst}.
     */
    static void copyKey(char[] dst, char[] src) {
        System.arraycopy(src, 0, dst, 0, src[0] + 1);
    }

    /**
     * Compares two keys held as bare char arrays (no length char).
     */
    static int compareKeys(char[] x, char[] y) {
        int n = Math.min(x.length, y.length);
        for (int i = 0; i < n; i++) {
            if (x[i] != y[i])
                return x[i] < y[i] ? -1 : 1;
        }
        return x.length - y.length;
    }

    /**
     * The key chars alone, without the length.
     */
    char[] toKey() {
        char[] k = new char[contents[0]];
        System.arraycopy(contents, 1, k, 0, k.length);
        return k;
    }

    /**
     * Replaces the key with the given bare key chars.
     */
    _Cu setKey(char[] key) {
        ensure(key.length);
        System.arraycopy(key, 0, contents, 1, key.length);
        contents[0] = (char) key.length;
        return this;
    }

    private void ensure(int length) {
        if (length > 0xFFFF)
            throw new IllegalArgumentException("cursor too long: " + length);
        if (length + 1 > contents.length) {
            char[] nd = new char[Math.max(length + 1, contents.length * 2)];
            System.arraycopy(contents, 0, nd, 0, contents[0] + 1);
            contents = nd;
        }
    }

    private void put(char c) {
        int l = contents[0];
        ensure(l + 1);
        contents[l + 1] = c;
        contents[0] = (char) (l + 1);
    }

    private void putLong(long v) {
        v ^= Long.MIN_VALUE;
        put((char) (v >>> 48));
        put((char) (v >>> 32));
        put((char) (v >>> 16));
        put((char) v);
    }

    private long getLong(int off) {
        long v = 0;
        for (int i = 0; i < 4; i++)
            v = (v << 16) | contents[off + 1 + i];
        return v ^ Long.MIN_VALUE;
    }

    private char charAt(int off) {
        if (off < 0 || off >= contents[0])
            throw new IndexOutOfBoundsException("offset " + off + " outside cursor of length " + (int) contents[0]);
        return contents[off + 1];
    }

    // ------------------------------------------------------------------ length

    public int length() {
        return contents[0];
    }

    public _Cu setLength(int length) {
        if (length < 0 || length > contents[0])
            throw new IndexOutOfBoundsException("length " + length + " outside cursor of length " + (int) contents[0]);
        contents[0] = (char) length;
        return this;
    }

    public _Cu clear() {
        contents[0] = 0;
        return this;
    }

    // ------------------------------------------------------------------ append

    public _Cu append(long v) {
        put((char) LONG);
        putLong(v);
        return this;
    }

    public _Cu append(boolean v) {
        put((char) BOOLEAN);
        put(v ? (char) 1 : (char) 0);
        return this;
    }

    public _Cu append(double v) {
        long bits = Double.doubleToLongBits(v);
        // negative numbers have all bits flipped, positive ones the sign bit only; after the
        // sign flip in putLong that orders them as numbers.
        bits = bits < 0 ? ~bits ^ Long.MIN_VALUE : bits;
        put((char) DOUBLE);
        putLong(bits);
        return this;
    }

    public _Cu append(String s) {
        put((char) STRING);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 2) {
                put((char) 1);
                put((char) (c + 1));
            } else
                put(c);
        }
        put((char) 0);
        return this;
    }

    public _Cu append(byte[] b) {
        put((char) BYTE_ARRAY);
        for (int i = 0; i < b.length; i++)
            put((char) ((b[i] & 0xFF) + 2));
        put((char) 0);
        return this;
    }

    /**
     * Appends one raw char, not a component; a key starting with char 0 lies
     * before every item.
     */
    public _Cu append(char c) {
        put(c);
        return this;
    }

    public _Cu append(_Cu cu) {
        return append(cu, 0);
    }

    /**
     * Appends the chars of {@code cu} from {@code offset} on.
     */
    public _Cu append(_Cu cu, int offset) {
        int n = cu.contents[0] - offset;
        if (n < 0)
            throw new IndexOutOfBoundsException("offset " + offset + " outside cursor of length " + (int) cu.contents[0]);
        int l = contents[0];
        ensure(l + n);
        System.arraycopy(cu.contents, offset + 1, contents, l + 1, n);
        contents[0] = (char) (l + n);
        return this;
    }

    /**
     * Appends {@code o} by its type: a cursor, an entity class, attribute or
     * schema, a string, number, boolean, byte array or char.
     */
    public _Cu append(Object o) {
        if (o instanceof _Cu)
            return append((_Cu) o);
        if (o instanceof _CuAppendable) {
            ((_CuAppendable) o).appendTo(this);
            return this;
        }
        if (o instanceof String)
            return append((String) o);
        if (o instanceof Double || o instanceof Float)
            return append(((Number) o).doubleValue());
        if (o instanceof Number)
            return append(((Number) o).longValue());
        if (o instanceof Boolean)
            return append(((Boolean) o).booleanValue());
        if (o instanceof Character)
            return append(((Character) o).charValue());
        if (o instanceof byte[])
            return append((byte[]) o);
        if (o instanceof java.util.Date)
            return append(((java.util.Date) o).getTime());
        throw new IllegalArgumentException("cannot append to a cursor: " + (o == null ? "null" : o.getClass().getName()));
    }

    void appendEntityClass(long id) {
        put((char) ENTITY_CLASS);
        putLong(id);
    }

    void appendAttribute(long id) {
        put((char) ATTRIBUTE);
        putLong(id);
    }

    /**
     * Appends a component that sorts after every other component, so that a
     * backwards move from here starts at the end of the subspace.
     */
    public _Cu appendInfinity() {
        put((char) INFINITY);
        return this;
    }

    public void appendTo(_Cu to) {
        to.append(this);
    }

    public _Cu copyFrom(_Cu cu) {
        ensure(cu.contents[0]);
        System.arraycopy(cu.contents, 0, contents, 0, cu.contents[0] + 1);
        return this;
    }

    /**
     * Replaces this key with the chars of {@code cu} from {@code offset} on.
     */
    public _Cu copyFrom(_Cu cu, int offset) {
        if (cu == this) {
            int n = contents[0] - offset;
            System.arraycopy(contents, offset + 1, contents, 1, n);
            contents[0] = (char) n;
            return this;
        }
        contents[0] = 0;
        return append(cu, offset);
    }

    // ------------------------------------------------------------------ read

    /**
     * Copies {@code length} raw key chars from {@code off} into {@code dst}.
     */
    public void getDirect(int off, char[] dst, int dstOff, int length) {
        if (off < 0 || off + length > contents[0])
            throw new IndexOutOfBoundsException("chars " + off + ".." + (off + length) + " outside cursor of length " + (int) contents[0]);
        System.arraycopy(contents, off + 1, dst, dstOff, length);
    }

    /**
     * The type code of the component at {@code off}, or 0 at the end.
     */
    public int typeAt(int off) {
        return off >= contents[0] ? 0 : contents[off + 1];
    }

    private void expect(int off, int type) {
        int t = typeAt(off);
        if (t != type)
            throw new IllegalStateException("expected component type " + type + " at " + off + " but found " + t + " in " + this);
    }

    public long longAt(int off) {
        expect(off, LONG);
        return getLong(off + 1);
    }

    public boolean booleanAt(int off) {
        expect(off, BOOLEAN);
        return charAt(off + 1) != 0;
    }

    private double doubleAt(int off) {
        expect(off, DOUBLE);
        long bits = getLong(off + 1);
        bits = bits >= 0 ? bits : ~bits ^ Long.MIN_VALUE;
        return Double.longBitsToDouble(bits);
    }

    public String stringAt(int off) {
        expect(off, STRING);
        StringBuilder sb = new StringBuilder();
        int i = off + 1;
        for (char c; (c = charAt(i)) != 0; i++) {
            if (c == 1)
                c = (char) (charAt(++i) - 1);
            sb.append(c);
        }
        return sb.toString();
    }

    private byte[] byteArrayAt(int off) {
        expect(off, BYTE_ARRAY);
        int end = skipComponent(off) - 1;
        byte[] b = new byte[end - off - 1];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (charAt(off + 1 + i) - 2);
        return b;
    }

    private _EntityClass entityClassAt(int off) {
        expect(off, ENTITY_CLASS);
        return new _EntityClass(getLong(off + 1));
    }

    private _Attribute attributeAt(int off) {
        expect(off, ATTRIBUTE);
        return new _Attribute(getLong(off + 1));
    }

    /**
     * The component at {@code off} as an object: Long, String, Boolean,
     * Double, byte[], _EntityClass or _Attribute.
     */
    public Object componentAt(int off) {
        switch (typeAt(off)) {
            case LONG:
                return Long.valueOf(longAt(off));
            case STRING:
                return stringAt(off);
            case BOOLEAN:
                return Boolean.valueOf(booleanAt(off));
            case DOUBLE:
                return Double.valueOf(doubleAt(off));
            case BYTE_ARRAY:
                return byteArrayAt(off);
            case ENTITY_CLASS:
                return entityClassAt(off);
            case ATTRIBUTE:
                return attributeAt(off);
            case INFINITY:
                return "Infinity";
            default:
                throw new IllegalStateException("no component at " + off + " in " + this);
        }
    }

    /**
     * The offset just after the component at {@code off}.
     */
    public int skipComponent(int off) {
        switch (typeAt(off)) {
            case LONG:
            case DOUBLE:
            case ENTITY_CLASS:
            case ATTRIBUTE:
                return off + 5;
            case BOOLEAN:
                return off + 2;
            case INFINITY:
                return off + 1;
            case STRING:
            case BYTE_ARRAY: {
                int i = off + 1;
                while (charAt(i) != 0) {
                    if (charAt(i) == 1 && typeAt(off) == STRING)
                        i++;
                    i++;
                }
                return i + 1;
            }
            default:
                throw new IllegalStateException("no component at " + off + " in " + this);
        }
    }

    public int skipLong(int off) {
        expect(off, LONG);
        return off + 5;
    }

    public int skipString(int off) {
        expect(off, STRING);
        return skipComponent(off);
    }

    public int skipBoolean(int off) {
        expect(off, BOOLEAN);
        return off + 2;
    }

    public int skipEntityClass(int off) {
        expect(off, ENTITY_CLASS);
        return off + 5;
    }

    public int skipAttribute(int off) {
        expect(off, ATTRIBUTE);
        return off + 5;
    }

    /**
     * The offset after the composite at {@code off}: an entity class with the
     * components up to the next attribute, or a single component otherwise.
     */
    public int skipComposite(int off) {
        if (typeAt(off) != ENTITY_CLASS)
            return skipComponent(off);
        int i = skipComponent(off);
        while (i < contents[0] && typeAt(i) != ATTRIBUTE)
            i = skipComponent(i);
        return i;
    }

    /**
     * Adds one to the key chars from {@code off} to the end, so the key
     * follows every key that starts with the old one.
     */
    public _Cu incrementSuffix(int off) {
        for (int i = contents[0]; i > off; i--) {
            if (++contents[i] != 0)
                break;
        }
        return this;
    }

    /**
     * Subtracts one from the key chars from {@code off} to the end.
     */
    public _Cu decrementSuffix(int off) {
        for (int i = contents[0]; i > off; i--) {
            if (contents[i]-- != 0)
                break;
        }
        return this;
    }

    // ------------------------------------------------------------------ compare

    public int compare(_Cu cu) {
        return compare(0, cu, 0);
    }

    /**
     * Compares this key from {@code off} with {@code cu} from {@code cuOff}.
     */
    public int compare(int off, _Cu cu, int cuOff) {
        int l1 = contents[0] - off, l2 = cu.contents[0] - cuOff;
        int n = Math.min(l1, l2);
        for (int i = 1; i <= n; i++) {
            char x = contents[off + i], y = cu.contents[cuOff + i];
            if (x != y)
                return x < y ? -1 : 1;
        }
        return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
    }

    public boolean equals(Object o) {
        return o instanceof _Cu && compare((_Cu) o) == 0;
    }

    public int hashCode() {
        int h = 1;
        for (int i = 1; i <= contents[0]; i++)
            h = 31 * h + contents[i];
        return h;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        int off = 0;
        try {
            while (off < contents[0]) {
                if (off > 0)
                    sb.append(' ');
                Object c = componentAt(off);
                if (c instanceof String && typeAt(off) == STRING)
                    sb.append('"').append(c).append('"');
                else if (c instanceof byte[])
                    sb.append("bytes[").append(((byte[]) c).length).append(']');
                else
                    sb.append(c);
                off = skipComponent(off);
            }
        } catch (RuntimeException e) {
            // not made of whole components, e.g. after incrementSuffix: show the rest raw
            for (int i = off; i < contents[0]; i++)
                sb.append("\\u").append(Integer.toHexString(contents[i + 1]));
        }
        return sb.toString();
    }
}
