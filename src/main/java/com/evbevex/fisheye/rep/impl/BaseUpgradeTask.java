/*
 * Runs a one-off upgrade against a repository's revision cache and records that it ran. upgrade
 * checks whether the task applies to the cache's schema version and whether its completion marker
 * already exists. It then calls the subclass's doUpgrade, writes the marker and commits, rolling
 * back on any failure. The protected helpers copy, move or clear whole tables and per-entity
 * attributes in an item space, for subclasses to use inside doUpgrade.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Base upgrade task to provide hooks for running specific provider upgrades.
 *
 */
public abstract class BaseUpgradeTask implements UpgradeTask {
    /**
     * The task counts as run when a key made of the completed-tasks entity class followed by the
     * task id exists in the cache's inf database.
     */
    private boolean hasTaskRun(InternalRevisionCache cache) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            cu.append(CommonSchema.E_UPGRADETASKS_COMPLETED).append(getTaskId());
            _ItemSpace db = cache.getInfDb().get();
            return db.exists(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
    }

    /**
     * Public and static so that a task id can be recorded as done without running its upgrade. It
     * builds the same key that hasTaskRun checks.
     */
    public static void markTaskRun(String task, InternalRevisionCache cache) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            cu.append(CommonSchema.E_UPGRADETASKS_COMPLETED).append(task);
            _ItemSpace db = cache.getInfDb().get();
            db.insert(cu);
        } catch (IOException e) {
            throw new DbException("Error recording upgrade task as run", e);
        } finally {
            _Cu.dispose(cu);
        }
    }

    private void markTaskRun(InternalRevisionCache cache) throws DbException {
        markTaskRun(getTaskId(), cache);
    }

    @Override
    public void upgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException {
        InternalRevisionCache cache = engine.getInternalRevisionCache();
        Integer targetedSchema = getTargetedSchemaVersion(cache.getRepositoryType());
        // A task targeting schema 3 is skipped for a cache at version 5, but runs when the cache
        // is at version 3 or lower.
        if (targetedSchema != null && targetedSchema < cache.getVersion()) return; //ignore task, not required for current version

        if (!hasTaskRun(cache)) {
            try {
                Logs.APP_LOG.info("Starting upgrade task " + getTaskId() + " on " + cache.getRepositoryName());
                doUpgrade(engine, status);
                // The marker is written before commit, so the marker and the upgrade's changes go
                // into the same commit, and a failure in either step reaches the rollback below.
                markTaskRun(cache);
                cache.commit();
                Logs.APP_LOG.info("Completed upgrade task " + getTaskId() + " on " + cache.getRepositoryName());
            } catch (Exception e) {
                cache.rollback();
                throw new DbException("Error during upgrade task " + getTaskId() + " on " + cache.getRepositoryName(), e);
            }
        }
    }

    protected abstract int getTargetedSchemaVersion(ScmType scmType);

    /**
     * It is important that this is unique across all repository types.
     *
     * @return a unique id for this upgrade task
     */
    protected abstract String getTaskId();

    protected abstract void doUpgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException;

    protected void clearTable(_ItemSpace db, _EntityClass tableClass) throws DbException {
        try {
            db.deleteSubspace(tableClass);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Copy entries in the first table to the second table.
     *
     * @param db
     * @param fromTable
     * @param toTable
     * @return true if the target table was empty, otherwise false
     * @throws DbException
     */
    protected boolean cloneTable(_ItemSpace db, _EntityClass fromTable, _EntityClass toTable) throws DbException {
        _Cu toCu = null;
        try {
            toCu = _Cu.alloc().append(toTable);
            // Probes the target table prefix. If the target already holds any entry, nothing is
            // copied and false is returned, so existing target data is never overwritten.
            if (db.first(toCu, toCu.length())) {
                return false;
            }
            db.copyFrom(toTable, db, fromTable);
            return true;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            if (toCu != null)
                _Cu.dispose(toCu);
        }
    }

    /**
     * Moves entries in the first table to the second table.
     *
     * @param db
     * @param fromTable
     * @param toTable
     * @return true if the target table was empty, otherwise false
     * @throws DbException
     */
    protected boolean moveTable(_ItemSpace db, _EntityClass fromTable, _EntityClass toTable) throws DbException {
        // The source is cleared only when the copy happened. With a non-empty target, both tables
        // are left as they were.
        if (cloneTable(db, fromTable, toTable)) {
            clearTable(db, fromTable);
            return true;
        }
        return false;
    }


    protected void clearAttribute(_ItemSpace db, _Attribute attribute, _EntityClass table) throws DbException {
        _Cu csCu = null;
        try {
            csCu = _Cu.alloc().append(table);
            final int offset = csCu.length();
            // Walks each entity in the table. The cursor is cut to the table and entity id, and
            // the attribute's subspace under that entity is deleted. Appending infinity after the
            // id then makes the next db.next move on to the following entity.
            while (db.next(csCu, offset)) {
                final int entityIdLength = csCu.skipComponent(offset);
                csCu.setLength(entityIdLength);
                csCu.append(attribute);
                db.deleteSubspace(csCu);

                csCu.setLength(entityIdLength);
                csCu.appendInfinity();
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            if (csCu != null)
                _Cu.dispose(csCu);
        }
    }


    /**
     * Moves the entries in the first attribute into the second attribute.
     *
     * @param db
     * @param fromAttribute
     * @param toAttribute
     * @param table
     * @throws DbException
     */
    protected void moveAttribute(_ItemSpace db, _Attribute fromAttribute, _Attribute toAttribute, _EntityClass table) throws DbException {
        _Cu fromCu = null;
        _Cu toCu = null;
        try {

            fromCu = _Cu.alloc().append(table);
            final int offset = fromCu.length();
            while (db.next(fromCu, offset)) {
                final int idOffset = fromCu.skipComponent(offset);
                fromCu.setLength(idOffset);

                // A fresh target cursor is built for each entity, holding the table, the entity id
                // and the target attribute. It is disposed at the end of each pass and set to
                // null, so the finally block does not dispose it a second time.
                toCu = _Cu.alloc(fromCu)
                        .append(toAttribute);
                fromCu.append(fromAttribute);


                final int toAttLength = toCu.length();
                final int fromAttLength = fromCu.length();
                // Data moves only when the source attribute has items and the target has none. An
                // entity that already has target data keeps it, and also keeps its source data.
                if (db.first(fromCu, fromAttLength) /* has data in  the 'from' attribute*/
                        && !db.first(toCu, toAttLength) /* but no data in the 'to' attribute*/) {
                    // Both cursors are cut back to their attribute prefixes after the probes, so
                    // the copy and the delete cover the whole attribute subspace.
                    fromCu.setLength(fromAttLength);
                    toCu.setLength(toAttLength);
                    db.copyFrom(toCu, db, fromCu);
                    db.deleteSubspace(fromCu);
                }

                fromCu.setLength(idOffset).appendInfinity();
                _Cu.dispose(toCu);
                toCu = null;

            }

        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            if (fromCu != null)
                _Cu.dispose(fromCu);
            if (toCu != null)
                _Cu.dispose(toCu);
        }
    }
}
