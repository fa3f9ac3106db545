/*
 * An immutable value describing what a star points at. BaseStarModel copies it field for field,
 * and StarFactory checks it for each type. asMap gives the item type and only the non-null values,
 * in field order, keyed by the same field names the star model uses, and toString prints that map.
 */
package com.atlassian.fisheye.stars.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a star points at: its item type and up to five strings, five ints and two long texts,
 * whose meaning depends on the type (e.g. a file star holds the repository and the path).
 */
public class StarKey {
    private final String itemType;
    private final String stringKey1;
    private final String stringKey2;
    private final String stringKey3;
    private final String stringKey4;
    private final String stringKey5;
    private final Integer intKey1;
    private final Integer intKey2;
    private final Integer intKey3;
    private final Integer intKey4;
    private final Integer intKey5;
    private final String textKey1;
    private final String textKey2;

    /**
     * Nothing is checked here; a key with missing values is accepted and only rejected when a
     * StarFactory validates it.
     */
    public StarKey(String itemType, String stringKey1, String stringKey2, String stringKey3, String stringKey4, String stringKey5,
                   Integer intKey1, Integer intKey2, Integer intKey3, Integer intKey4, Integer intKey5,
                   String textKey1, String textKey2) {
        this.itemType = itemType;
        this.stringKey1 = stringKey1;
        this.stringKey2 = stringKey2;
        this.stringKey3 = stringKey3;
        this.stringKey4 = stringKey4;
        this.stringKey5 = stringKey5;
        this.intKey1 = intKey1;
        this.intKey2 = intKey2;
        this.intKey3 = intKey3;
        this.intKey4 = intKey4;
        this.intKey5 = intKey5;
        this.textKey1 = textKey1;
        this.textKey2 = textKey2;
    }

    /** @return whether the field is stored as a character large object */
    public static boolean isClobType(String fieldName) {
        // Only the two text keys count; any other name, including null, gives false.
        return "textKey1".equals(fieldName) || "textKey2".equals(fieldName);
    }

    /** @return the type and the key values that are set, by field name */
    public Map<String, Object> asMap() {
        // LinkedHashMap keeps insertion order, so itemType comes first and then the keys in field
        // order. A file key for repository r1 and path a/b maps to {itemType=file, stringKey1=r1,
        // stringKey2=a/b}.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        put(map, "itemType", itemType);
        put(map, "stringKey1", stringKey1);
        put(map, "stringKey2", stringKey2);
        put(map, "stringKey3", stringKey3);
        put(map, "stringKey4", stringKey4);
        put(map, "stringKey5", stringKey5);
        put(map, "intKey1", intKey1);
        put(map, "intKey2", intKey2);
        put(map, "intKey3", intKey3);
        put(map, "intKey4", intKey4);
        put(map, "intKey5", intKey5);
        put(map, "textKey1", textKey1);
        put(map, "textKey2", textKey2);
        return map;
    }

    /**
     * Null values are skipped, so the map's size counts the set values and a missing name stands
     * for null.
     */
    private static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String getStringKey1() {
        return stringKey1;
    }

    public String getStringKey2() {
        return stringKey2;
    }

    public String getStringKey3() {
        return stringKey3;
    }

    public String getStringKey4() {
        return stringKey4;
    }

    public String getStringKey5() {
        return stringKey5;
    }

    public Integer getIntKey1() {
        return intKey1;
    }

    public Integer getIntKey2() {
        return intKey2;
    }

    public Integer getIntKey3() {
        return intKey3;
    }

    public Integer getIntKey4() {
        return intKey4;
    }

    public Integer getIntKey5() {
        return intKey5;
    }

    public String getTextKey1() {
        return textKey1;
    }

    public String getTextKey2() {
        return textKey2;
    }

    /**
     * Prints as the map, for example {itemType=repository, stringKey1=r1}, which is the text the
     * factory's error messages show.
     */
    public String toString() {
        return asMap().toString();
    }
}
