/*
 * Selects the revisions carrying one named tag, then widens that set through the
 * before/after/inclusive rules of the base class. getInputRevids looks up the tag's id in the
 * E_TAGS string table. It then returns the entries under the prefix E_TAG_TO_REVID followed by
 * that id. Equality covers the tag and all three flags.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSubspace;

public class OpenTagRangeQuery3 extends AbstractBeforeAfterQuery3 {

  private final String tag;

  public OpenTagRangeQuery3(String tag, boolean inclusive, boolean after, boolean before) {
    super(inclusive, after, before);
    this.tag = tag;
  }

  protected _ItemSpace getInputRevids(QueryContext context) throws DbException {
    long tagid = context.getStringTables().getForId(CommonSchema.E_TAGS).find(tag);

    // The prefix is the index key followed by the tag id, so the subspace holds only that tag's
    // entries.
    _Cu prefix = _Cu.alloc();
    prefix
        .append(CommonSchema.E_TAG_TO_REVID).
        append(tagid);
    return new _ItemSubspace(context.getSource(), prefix);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OpenTagRangeQuery3 that = (OpenTagRangeQuery3) o;

    if (!abstractEquals(that)) return false;
    if (!tag.equals(that.tag)) return false;

    return true;
  }

  public int hashCode() {
    int result;
    // The hash uses only the tag. Queries that differ only in flags share a hash, which is still
    // consistent with equals.
    result = tag.hashCode();
    return result;
  }

  public void toString(StringBuffer s) {
    s.append("OpenTagRange(").append(tag).append(",");
    s.append("after=").append(after).append(",");
    s.append("inclusive=").append(inclusive).append(",");
    s.append("before=").append(before).append(")");
  }
}
