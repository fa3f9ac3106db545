/*
 * Builds a GWT RPC request string in memory. `request` writes the header strings, the parameter
 * type names and then the values through `writeString` and `writeInt`. Both append to the shared
 * payload and string table, and `request` then puts the version, flags, table size and table in
 * front. `writeValue` picks an encoding from the declared type: primitives and String go inline,
 * and anything else goes to `writeObject`. `writeObject` writes a type signature and then the
 * value, recursing into elements, map entries or, through `writeFields`, the object's fields.
 * String indices start at 1, so 0 can stand for null.
 */
package com.atlassian.fecru.gwt.servlet;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a GWT RPC request (stream version 7) as a compiled GWT client sends it: the string table,
 * then module base URL, policy name, service interface, method, parameter types and values. Objects
 * are written in the order the server's reader reads them (each class's fields by name, then its
 * superclass's). Strings, primitives, enums, Boolean, Integer, int[], ArrayList and HashMap are supported.
 */
public class GwtRpcRequestWriter {

    /** What the program's servlet reads requests with: the data classes are IsSerializable. */
    private static final SerializationPolicy POLICY = LegacySerializationPolicy.getInstance();

    /**
     * Distinct strings in first-use order, stored escaped; a string's position plus one is the
     * index written into the payload.
     */
    private final List<String> strings = new ArrayList<String>();
    /**
     * Keyed by the unescaped string, so a repeated value (the same class name used as service and
     * parameter type, say) gets one table entry and the same index each time.
     */
    private final Map<String, Integer> stringIndex = new HashMap<String, Integer>();
    /**
     * Every token after the string table, each followed by '|'.
     */
    private final StringBuilder payload = new StringBuilder();

    /**
     * @param types the method's parameter types, in order
     * @param args the values, in order
     */
    public static String request(String moduleBaseUrl, Class<?> service, String method, Class<?>[] types, Object... args)
            throws SerializationException {
        // A fresh writer per request, because the table and payload only ever grow.
        GwtRpcRequestWriter writer = new GwtRpcRequestWriter();
        writer.writeString(moduleBaseUrl);
        writer.writeString("TESTPOLICY");
        writer.writeString(service.getName());
        writer.writeString(method);
        // The count, then every type name, then every value: all signatures come before any
        // argument, in two separate passes.
        writer.writeInt(types.length);
        for (Class<?> type : types) {
            // Primitive types go by their JVM descriptor letter rather than `Class.getName()`,
            // which would give "int".
            writer.writeString(type.isPrimitive() ? primitiveName(type) : type.getName());
        }
        for (int i = 0; i < types.length; i++) {
            writer.writeValue(types[i], args[i]);
        }
        // Version 7 and flags 0, then the table size; the table must precede the payload because
        // payload numbers index into it. Strings "a" and "b" with payload "1|2|" give
        // "7|0|2|a|b|1|2|".
        StringBuilder out = new StringBuilder("7|0|").append(writer.strings.size()).append('|');
        for (String s : writer.strings) {
            out.append(s).append('|');
        }
        return out.append(writer.payload).toString();
    }

    private static String primitiveName(Class<?> type) {
        // Only boolean, int and double have letters here; any other primitive yields
        // "unsupported".
        return type == boolean.class ? "Z" : type == int.class ? "I" : type == double.class ? "D" : "unsupported";
    }

    /**
     * A boolean is written as 1 or 0, an int as its number, and a String as a bare table index
     * with no signature. Any other primitive raises SerializationException, and every reference
     * type goes to `writeObject`, which writes a signature first.
     */
    private void writeValue(Class<?> type, Object value) throws SerializationException {
        if (type == boolean.class) {
            writeInt(((Boolean) value) ? 1 : 0);
        } else if (type == int.class) {
            writeInt((Integer) value);
        } else if (type == String.class) {
            writeString((String) value);
        } else if (type.isPrimitive()) {
            throw new SerializationException("unsupported primitive " + type);
        } else {
            writeObject(value);
        }
    }

    private void writeObject(Object value) throws SerializationException {
        // A null reference is a single 0 with no signature.
        if (value == null) {
            writeInt(0);
            return;
        }
        // An enum constant with a body is an anonymous subclass, so `getDeclaringClass` is used to
        // name the enum type itself in the signature.
        Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
        // The type's instance reference as the legacy policy encodes it; the reader resolves the
        // class from this string before reading the value.
        writeString(SerializabilityUtil.encodeSerializedInstanceReference(type, POLICY));
        if (value instanceof String) {
            writeString((String) value);
        } else if (value instanceof Boolean) {
            writeInt(((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            writeInt((Integer) value);
        } else if (value instanceof Enum) {
            // Only the ordinal is sent, so the reader's enum must declare its constants in the
            // same order.
            writeInt(((Enum<?>) value).ordinal());
        } else if (value instanceof ArrayList) {
            // The size, then each element as a full object with its own signature, so a null
            // element is written as 0.
            writeInt(((Collection<?>) value).size());
            for (Object element : (Collection<?>) value) {
                writeObject(element);
            }
        } else if (value instanceof int[]) {
            writeInt(((int[]) value).length);
            for (int element : (int[]) value) {
                writeInt(element);
            }
        } else if (value instanceof HashMap) {
            writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Key then value for each entry, in the HashMap's iteration order.
                writeObject(entry.getKey());
                writeObject(entry.getValue());
            }
        } else if (SerializabilityUtil.hasCustomFieldSerializer(type) != null) {
            throw new SerializationException("unsupported type " + type);
        } else {
            writeFields(type, value);
        }
    }

    private void writeFields(Class<?> type, Object value) throws SerializationException {
        try {
            // The fields the serializability utility selects for this class alone, in the by-name
            // order the reader uses. Each value is written by its declared field type, so a String
            // field is a bare index while an Object field gets a signature.
            for (Field field : SerializabilityUtil.applyFieldSerializationPolicy(type)) {
                // Needed for private fields, which the data classes' fields may be.
                field.setAccessible(true);
                writeValue(field.getType(), field.get(value));
            }
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        }
        // After the class's own fields come the superclass's, walking up while the policy says
        // that ancestor's fields are serialized.
        if (POLICY.shouldSerializeFields(type.getSuperclass())) {
            writeFields(type.getSuperclass(), value);
        }
    }

    private void writeString(String value) {
        // Null writes 0, which no table entry uses.
        if (value == null) {
            writeInt(0);
            return;
        }
        Integer index = stringIndex.get(value);
        if (index == null) {
            // Backslashes are doubled first and then '|' becomes "\!", so no table entry contains
            // the separator; in the other order the backslash of "\!" would be doubled. "a|b" is
            // stored as "a\!b".
            strings.add(value.replace("\\", "\\\\").replace("|", "\\!"));
            // The size after adding is the 1-based index: the first string gets 1.
            index = strings.size();
            stringIndex.put(value, index);
        }
        writeInt(index);
    }

    private void writeInt(int value) {
        // Each number is followed by '|', so the payload needs no further separators.
        payload.append(value).append('|');
    }
}
