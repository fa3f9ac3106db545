package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.RepositoryType;

import java.util.Comparator;

/**
 * Orders repository definitions by name, ignoring case (the way repositories are looked up).
 */
public class RepositoryTypeComparator implements Comparator<RepositoryType> {

    public static final RepositoryTypeComparator INSTANCE = new RepositoryTypeComparator();

    public int compare(RepositoryType a, RepositoryType b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
    }
}
