package com.evbevex.fisheye;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * A file revision that the repository's cache does not hold.
 */
public class PathNotFoundException extends DbException {

    public PathNotFoundException(String message, String repositoryName, RevInfoKey revInfoKey) {
        super(message + ": " + repositoryName + ":" + revInfoKey.getPath() + " " + revInfoKey.getRev());
    }
}
