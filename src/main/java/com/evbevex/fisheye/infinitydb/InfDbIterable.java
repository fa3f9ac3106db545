/*
 * Walks database entries both ways through a ListIterator, building each T with the subclass's
 * getElement. Every lookup fetches the item space from InfinityDbHandle.get(), which opens the
 * database on first use. It then moves a scratch _Cu with next or previous at elementOffset, and
 * the results are cached until the iterator moves.
 */
package com.evbevex.fisheye.infinitydb;

import com.atlassian.fecru.util.ListIterable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.io.IOException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang.NotImplementedException;

public abstract class InfDbIterable<T> implements ListIterable<T> {
  private final InfinityDbHandle dbh;
  private final _Cu cu;
  private final int elementOffset;

  public InfDbIterable(InfinityDbHandle dbh, _Cu cu, int elementOffset) {
    this.dbh = dbh;
    this.cu = cu;
    this.elementOffset = elementOffset;
  }

  /**
   * Builds the value at the current position; both next() and previous() pass elementOffset as the
   * second argument.
   */
  public abstract T getElement(_Cu cu, int revIdOffset) throws IOException, DbException;

  public class InfDbListIterator implements ListIterator<T> {

    private final _Cu cu;
    private final _Cu prevCu = _Cu.alloc();
    private final _Cu nextCu = _Cu.alloc();
    /**
     * Null means not yet looked up; whenever hasNext is true, nextCu holds the position next()
     * will move to, and likewise hasPrev with prevCu.
     */
    private Boolean hasNext = null;
    private Boolean hasPrev = null;
    private boolean elemReturned = false;

    public InfDbListIterator(_Cu cu) {
      // The iterator moves the _Cu returned by alloc rather than the argument.
      this.cu = _Cu.alloc(cu);
    }

    public void add(T e) {
      throw new NotImplementedException();
    }

    public boolean hasNext() {
      if (hasNext == null) {
        try {
          nextCu.clear().append(cu);
          hasNext = dbh.get().next(nextCu, elementOffset);
        } catch (IOException e) {
          throw new DbException("an error occurred while retrieving the next element", e);
        }
      }
      return hasNext;
    }

    public boolean hasPrevious() {
      if (hasPrev == null) {
        try {
          prevCu.clear().append(cu);
          hasPrev = dbh.get().previous(prevCu, elementOffset);
        } catch (IOException e) {
          throw new DbException("an error occurred while retrieving the previous element", e);
        }
      }
      return hasPrev;
    }

    public T next() {
      if (hasNext()) {
        // The old position counts as a previous element only if it was itself returned; on the
        // first call it is the starting _Cu, so hasPrev becomes false.
        hasPrev = elemReturned;
        // The new position's successor is unknown, so the next hasNext() call queries the database
        // again.
        hasNext = null;
        elemReturned = true;
        prevCu.clear().append(cu);
        cu.clear().append(nextCu);
        try {
          return getElement(cu, elementOffset);
        } catch (IOException e) {
          throw new DbException("an error occurred while retrieving the next element", e);
        }
      } else {
        throw new NoSuchElementException("There is no next element");
      }
    }

    public int nextIndex() {
      throw new NotImplementedException();
    }

    public T previous() {
      if (hasPrevious()) {
        hasNext = elemReturned;
        hasPrev = null;
        elemReturned = true;
        nextCu.clear().append(cu);
        cu.clear().append(prevCu);
        try {
          return getElement(cu, elementOffset);
        } catch (IOException e) {
          throw new DbException("an error occurred while retrieving the previous element", e);
        }
      } else {
        throw new NoSuchElementException("There is no previous element");
      }
    }

    public int previousIndex() {
      throw new NotImplementedException();
    }

    public void remove() {
      throw new NotImplementedException();
    }

    public void set(T e) {
      throw new NotImplementedException();
    }
  }

  public ListIterator<T> iterator() {
    return new InfDbListIterator(cu);
  }

  public ListIterator<T> iteratorFromEnd() {
    _Cu endCu = _Cu.alloc(cu);
    // Unlike iterator(), the start is cut back to elementOffset and extended with appendInfinity.
    endCu.setLength(elementOffset).appendInfinity();
    return new InfDbListIterator(endCu);
  }
}
