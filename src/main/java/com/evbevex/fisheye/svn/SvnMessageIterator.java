package com.evbevex.fisheye.svn;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.tigris.subversion.javahl.ChangePath;

/**
 * Walks the change paths of one log message in the order the server reported them. A message
 * without change paths (null) yields nothing.
 */
public class SvnMessageIterator implements Iterator<ChangePath> {

    private final ChangePath[] changePaths;
    private int next;

    public SvnMessageIterator(ChangePath[] changePaths) {
        this.changePaths = changePaths == null ? new ChangePath[0] : changePaths;
    }

    public boolean hasNext() {
        return next < changePaths.length;
    }

    public ChangePath next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return changePaths[next++];
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
