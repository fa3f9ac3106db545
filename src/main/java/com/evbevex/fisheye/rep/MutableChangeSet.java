package com.evbevex.fisheye.rep;

import java.util.Collection;

/**
 * A changeset whose ancestry can still be set, while it is scanned or upgraded.
 */
public interface MutableChangeSet extends ChangeSet {

    void setParents(Iterable<String> parents);

    void setBranches(Collection<String> branches);

    void setPosition(Position position);
}
