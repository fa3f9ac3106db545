package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Represents a sorted index between two InfinityDB Entity Classes
 * Index items are represented as IDBn items of the format: [indexEntity]"."[indexValue]"."[primaryKey]
 */
public class SimpleIndex {
  private final _EntityClass entity;
  private final _Attribute attribute;
  private final _EntityClass indexEntity;

  public SimpleIndex(_EntityClass entity, _Attribute attribute, _EntityClass indexEntity) {
    this.entity = entity;
    this.attribute = attribute;
    this.indexEntity = indexEntity;
  }

  public _EntityClass getEntity() {
    return entity;
  }

  public _Attribute getAttribute() {
    return attribute;
  }

  public _EntityClass getIndexEntity() {
    return indexEntity;
  }

  public String toString() {
    return "SimpleIndex[" + entity + "," + attribute + "," + indexEntity + "]";
  }

  /**
   * Seeks the next primary key in the index after pk for the value val.
   *
   * @param db the db to look in
   * @param val item to search for
   * @param pk cursor to set to the next primary key in the index value sequence
   * @return true if a result is found.
   */
  public boolean nextInIndex(_ItemSpace db, _Cu val, _Cu pk) throws IOException {
    // Appending pk after the prefix makes next return the item following pk for the same value;
    // copyFrom then copies everything after the prefix into pk.
    _Cu cu = _Cu.alloc().append(indexEntity).append(val);
    try {
      int pl = cu.length();
      cu.append(pk);
      if (db.next(cu, pl)) {
        pk.copyFrom(cu, pl);
        return true;
      } else {
        return false;
      }
    } finally {
      _Cu.dispose(cu);
    }
  }

  /**
   * Removes every value of attribute for pk from both the entity and the index. Each index item is
   * rebuilt from an entity item, so an index item with no matching entity item is left in place.
   */
  public void clear(_ItemSpace itemspace, _Cu pk) throws IOException {
    _Cu cu1 = _Cu.alloc().append(indexEntity);
    int pl1 = cu1.length();
    _Cu cu2 = _Cu.alloc().append(entity).append(pk).append(attribute);
    int pl2 = cu2.length();
    try {
      while (itemspace.next(cu2, pl2)) {
        // setLength cuts cu1 back to the indexEntity prefix on every pass.
        cu1.setLength(pl1).append(cu2, pl2).append(pk);
        itemspace.delete(cu1);
        itemspace.delete(cu2);
      }
    } finally {
      _Cu.dispose(cu2);
      _Cu.dispose(cu1);
    }
  }

  /**
   * Updates the index with the given value pair.
   *
   * @param itemspace database to update
   * @param pk Entity primary key
   * @param val Attribute value
   * @throws IOException on failed write
   */
  public void update(_ItemSpace itemspace, _Cu pk, _Cu val) throws IOException {
    // Clearing first means pk ends up with only val, however many values it held before.
    clear(itemspace, pk);
    insert(itemspace, pk, val);
  }

  /**
   * Adds the value to the index and to the entity, without removing existing entries.
   */
  public void insert(_ItemSpace itemspace, _Cu pk, _Cu val) throws IOException {
    _Cu cu = null;
    // add to index
    try {
      cu = _Cu.alloc().append(indexEntity).append(val).append(pk);
      itemspace.insert(cu);
    } finally {
      _Cu.dispose(cu);
    }
    // add to entity
    try {
      // clear reaches index items only through these entity items, so both must be written.
      cu = _Cu.alloc().append(entity).append(pk).append(attribute).append(val);
      itemspace.insert(cu);
    } finally {
      _Cu.dispose(cu);
    }
  }
}
