package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * One step of upgrading a repository's cache to a newer format.
 */
public interface UpgradeTask {

    void upgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException;
}
