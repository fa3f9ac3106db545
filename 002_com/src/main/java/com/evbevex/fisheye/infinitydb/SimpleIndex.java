/*
 * Keeps a secondary index for one attribute of one entity class. The value is stored as entity,
 * primary key, attribute and value, and a matching index item holds indexEntity, value and primary
 * key. insert writes both items, clear removes every value of the attribute for a key together
 * with their index items, and update does clear then insert. nextInIndex walks the index for one
 * value and returns each matching primary key through its pk argument.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbmbeb4c._Attribute;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;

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

  public boolean nextInIndex(_ItemSpace db, _Cu val, _Cu pk) throws IOException {
    // The prefix is indexEntity plus val; pk is appended after it, so next searches under that
    // value from the current key onward.
    _Cu cu = _Cu.alloc().append(indexEntity).append(val);
    try {
      int pl = cu.length();
      cu.append(pk);
      if (db.next(cu, pl)) {
        // Copies the key part found after the prefix back into pk, so repeated calls with the same
        // pk step through the keys indexed under val.
        pk.copyFrom(cu, pl);
        return true;
      }
      return false;
    } finally {
      _Cu.dispose(cu);
    }

  }

  public void clear(_ItemSpace itemspace, _Cu pk) throws IOException {
    _Cu indexPrefix = _Cu.alloc().append(indexEntity);
    int indexPrefixLength = indexPrefix.length();

    _Cu entityPrefix = _Cu.alloc().append(entity).append(pk).append(attribute);
    int entityPrefixLength = entityPrefix.length();
    try {
      // Each pass leaves the next stored value for pk and attribute in entityPrefix, after
      // entityPrefixLength.
      while (itemspace.next(entityPrefix, entityPrefixLength)) {
        // Rebuilds the index key in the order insert writes it: indexEntity, the found value taken
        // from entityPrefix, then pk.
        indexPrefix.setLength(indexPrefixLength).append(entityPrefix, entityPrefixLength).append(pk);
        itemspace.delete(indexPrefix);
        // Once the found item is deleted, the next pass starts from the same key and reaches the
        // following value, until none is left.
        itemspace.delete(entityPrefix);
      }
    } finally {
      _Cu.dispose(entityPrefix);
      _Cu.dispose(indexPrefix);
    }

    return;
  }

  public void update(_ItemSpace itemspace, _Cu pk, _Cu val) throws IOException {
    // Clearing first removes old values and their index items, so no index item is left pointing
    // at pk with a stale value.
    clear(itemspace, pk);
    insert(itemspace, pk, val);
  }

  public void insert(_ItemSpace itemspace, _Cu pk, _Cu val) throws IOException {
    // Each insert has its own try block, so the first _Cu is disposed before the second is
    // allocated; if the first insert throws, the entity item is never written.
    _Cu cu = null;
    try {
      cu = _Cu.alloc().append(indexEntity).append(val).append(pk);
      itemspace.insert(cu);
    } finally {
      _Cu.dispose(cu);
    }
    try {
      cu = _Cu.alloc().append(entity).append(pk).append(attribute).append(val);
      itemspace.insert(cu);
    } finally {
      _Cu.dispose(cu);
    }
  }

}
