package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implements {@code java.util.Iterator}s on an
 * {@code ItemSpace}.
 *
 */

public class _ItemSpaceIterator implements Iterator, _ItemHolder {

    /**
     * The {@code _ItemSpace} being iterated.
     */
    _ItemSpace space;

    /**
     * Mutable key holding the current position of the iteration.
     */
    _Cu cu;
    /**
     * This is the key length of the fixed prefix. Every step stays under it, and next() returns
     * the component at this position.
     */
    int start;

    /**
     * whether each step is trimmed to the component at {@code start}
     */
    boolean composite;

    /**
     * @see #advance
     */
    boolean peeked;

    /**
     * @see #advance
     */
    boolean exhausted;

    /**
     * Constructs an iterator over the items under the prefix made of
     * {@code _ec}, {@code __value} and {@code _a}.
     *
     * @param space
     *            the {@code _ItemSpace} supporting this iterator
     * @param _ec
     *            the {@code _EntityClass} prefix component
     * @param __value
     *            the value prefix component
     * @param _a
     *            the attribute prefix component
     */
    public _ItemSpaceIterator(_ItemSpace space, _EntityClass _ec, Object __value, _Attribute _a) {
        this.space = space;
        cu = _Cu.alloc().append(_ec).append(__value).append(_a);
        start = cu.length();
    }

    /**
     * Constructs an iterator over the composites under the given
     * {@code _EntityClass}.
     *
     * @param space
     *            the {@code _ItemSpace} supporting this iterator
     * @param _ec
     *            the {@code _EntityClass} to iterate through
     */
    public _ItemSpaceIterator(_ItemSpace space, _EntityClass _ec) {
        this.space = space;
        cu = _Cu.alloc().append(_ec);
        start = cu.length();
        composite = true;
    }

    /**
     * Create an iterator of the entries under the prefix {@code prefix}.
     *
     * @param space
     *            the {@code _ItemSpace} supporting this iterator
     * @param prefix
     *            the prefix of entries to iterate through
     * @param composite
     *            whether to iterate through composite Objects or all Items
     *            denoted by this partial key as Components.
     */
    public _ItemSpaceIterator(_ItemSpace space, Object prefix, boolean composite) {
        this.space = space;
        cu = _Cu.alloc().append(prefix);
        start = cu.length();
        this.composite = composite;
    }

    /**
     * @param space
     *            the {@code _ItemSpace} supporting this iterator
     * @param prefix
     *            the {@code _Cu} to iterate through
     * @param prefixPos
     *            position passed to {@code append} when copying the prefix
     * @param composite
     *            whether to iterate through composite Objects or all Items
     *            denoted by this partial key as Components.
     */
    public _ItemSpaceIterator(_ItemSpace space, _Cu prefix, int prefixPos, boolean composite) {
        this.space = space;
        cu = _Cu.alloc().append(prefix, prefixPos);
        start = cu.length();
        this.composite = composite;
    }

    /**
     * Create an iterator of all entries in the specified {@code ItemSpace}.
     *
     * @param space
     *            the {@code _ItemSpace} supporting this iterator
     * @param composite
     *            whether to iterate through composite Objects or all Items
     *            denoted by this partial key as Components.
     */
    public _ItemSpaceIterator(_ItemSpace space, boolean composite) {
        this.space = space;
        cu = _Cu.alloc();
        start = cu.length();
        this.composite = composite;
    }

    /**
     * Returns true if there is a further item in the iteration. Tests one
     * element ahead; once {@code false} is returned, it is returned from then
     * on.
     *
     * @return true if there exists a following element, false otherwise.
     * @see #peeked
     */
    public boolean hasNext() {
        if (exhausted) {
            return false;
        }
        if (peeked) {
            return true;
        }
        // The result of the look-ahead is kept in peeked, so repeated hasNext calls do not move cu
        // more than once.
        if (advance()) {
            peeked = true;
        } else {
            peeked = false;
            // exhausted is sticky. Later hasNext calls return false without touching the space
            // again.
            exhausted = true;
        }
        return peeked;
    }

    /**
     * Returns the component at {@code start} of the next item.
     *
     * @throws java.util.NoSuchElementException
     *             if there is no next element.
     * @see #peeked
     */
    public Object next() {
        if (peeked) {
            peeked = false;
        } else if (!exhausted && advance()) {
            peeked = false;
        } else {
            throw new NoSuchElementException();
        }
        // Only the component at start is returned, not the whole key. In composite mode, cu has
        // already been cut after it.
        return cu.componentAt(start);
    }

    /**
     * Passes the next item to the given holder.
     * 
     * @param holder
     *            item to receive the copy of the internal cu value
     * @throws java.util.NoSuchElementException
     *             if there is no next element.
     * @throws IOException
     */
    public void next(_ItemHolder holder) throws IOException {
        if (peeked) {
            peeked = false;
        } else if (!exhausted && advance()) {
            peeked = false;
        } else {
            throw new NoSuchElementException();
        }
        holder.setItem(cu, start);
    }

    /**
     * Moves {@code cu} to the next item; for composite iteration {@code cu}
     * is then cut after the component at {@code start}.
     *
     * @see #composite
     * @see _Cu#skipComposite
     */
    boolean advance() {
        try {
            if (!composite) {
                // Iterator methods cannot throw IOException, so failures here come back as
                // RuntimeException.
                return space.next(cu, start);
            }

            cu.append(5L);
            if (!space.next(cu, start)) {
                // On failure, cu is cut back to the bare prefix, so a later step starts from the
                // beginning of the subspace.
                cu.setLength(start);
                return false;
            }
            // Cutting after the composite at start leaves cu holding just that composite's key for
            // the next step.
            int nextPos = cu.skipComposite(start);
            cu.setLength(nextPos);
            return true;
        } catch (IOException ioex) {
            throw new RuntimeException(ioex);
        }
    }

    /**
     * Deletes the subspace under the current key.
     */
    public void remove() {
        try {
            space.deleteSubspace(cu);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Returns {@code true} if there is an item before the current one, without
     * moving the iterator.
     *
     * @return {@code true} if {@code previous()} succeeds; {@code false}
     *         otherwise
     */
    public boolean hasPrevious() {
        // The step runs on a copy, so hasPrevious leaves the iterator's position unchanged.
        _Cu cu1 = _Cu.alloc(cu);
        try {
            return space.previous(cu1, start);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            cu1.dispose();
        }
    }

    /**
     * Moves back one item and returns its component at {@code start}.
     * 
     * @throws NoSuchElementException
     *             if there is no previous element.
     */
    public Object previous() throws IOException {
        // Any pending look-ahead is dropped because cu is about to move backwards.
        peeked = false;
        if (retreat()) {
            return cu.componentAt(start);
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * @throws NoSuchElementException
     * @see #previous()
     */
    public void previous(_ItemHolder holder) throws IOException {
        peeked = false;
        if (retreat()) {
            holder.setItem(cu, start);
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Loads {@code cu} with the Item before it in the {@code _ItemSpace}.
     */
    boolean retreat() throws IOException {
        if (!composite) {
            return space.previous(cu, start);
        }

        if (!space.previous(cu, start)) {
            return false;
        }
        // This is the same cut as in advance, so both directions leave cu in the same shape.
        int nextPos = cu.skipComposite(start);
        cu.setLength(nextPos);
        return true;
    }

    /**
     * Appends the current item to the given cu.
     *
     * @param cu
     *            cu to append to
     */
    public void appendTo(_Cu cu) {
        cu.append(this.cu, start);
    }

    /**
     * Load the iterator with the given item
     * 
     * @param item
     */
    public void setItem(Object item) {
        peeked = false;
        cu.setLength(start).append(item);
    }

    /**
     * @see #setItem(Object)
     */
    public int setItem(_Cu srcCu, int offset) {
        // Loading a new item cancels any pending look-ahead.
        peeked = false;
        cu.setLength(start).append(srcCu, offset);
        // This returns the full length of srcCu, not the number of components appended.
        return srcCu.length();
    }

    public void dispose() {
        cu.dispose();
    }
} // END: _ItemSpaceIterator
