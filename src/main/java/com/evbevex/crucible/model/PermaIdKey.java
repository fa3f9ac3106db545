/*
 * Pairs a project key with a review number as a value: equality and hashing cover both parts, so
 * keys built apart still match as map or set keys. toString joins them back into the perma id
 * text.
 */
package com.evbevex.crucible.model;

import java.io.Serializable;

/**
 * The parts of a review perma id: the project key and the review's number in that project, e.g.
 * "CR" and 42 for "CR-42".
 */
public class PermaIdKey implements Serializable {
    private String projKey;
    private int number;

    public PermaIdKey() {
    }

    public PermaIdKey(String projKey, int number) {
        this.projKey = projKey;
        this.number = number;
    }

    public String getProjKey() {
        return projKey;
    }

    public void setProjKey(String projKey) {
        this.projKey = projKey;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermaIdKey)) return false;
        PermaIdKey other = (PermaIdKey) o;
        // The key comparison is null-safe and case-sensitive: "CR" and 42 equals "CR" and 42, but
        // not "CR" and 43 or "cr" and 42.
        return number == other.number && (projKey == null ? other.projKey == null : projKey.equals(other.projKey));
    }

    @Override
    public int hashCode() {
        // A null key counts as 0, so (null, 5) hashes to 5. ("CR", 42) gives 31 * "CR".hashCode()
        // + 42.
        return 31 * (projKey == null ? 0 : projKey.hashCode()) + number;
    }

    public String toString() {
        // A null key prints as "null-5".
        return projKey + "-" + number;
    }
}
