/*
 * A unit of work run against an _ItemSpace that returns a result of type T.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

public interface DbTask<T> {
  T perform(_ItemSpace db);
}
