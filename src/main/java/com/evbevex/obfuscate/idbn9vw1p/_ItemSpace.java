package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * An {@code ItemSpace} maintains an ordered set of Items, each addressed by a
 * {@code _Cu} key.
 */
public abstract class _ItemSpace extends _ItemOutput {
    /**
     * Neither FINAL_ITEM nor LAZY_MOVE is a -1 result, so code that tests move's result against -1
     * alone treats them as found.
     */
    public final static int FINAL_ITEM = -1;

    public final static int LAZY_MOVE = -2;

    /**
     * @return {@code true} if next successful.
     * @throws IOException
     */
    public boolean next(_Cu source, int next) throws IOException {
        // The flags passed to move are skip, direction and detail. next uses skip false and
        // direction true. Any result other than -1 counts as success.
        return move(source, next, false, true, false) != -1;
    }

    /**
     * @return {@code true} if next successful.
     * @throws IOException
     */
    public boolean next(_Cu source) throws IOException {
        // A prefix length of 0 fixes no leading components, so the step may land anywhere in the
        // space.
        return next(source, 0);
    }

    public boolean first(_Cu source, int next) throws IOException {
        // first differs from next only in passing skip as true. last and previous are the same
        // pair with direction false.
        return move(source, next, true, true, false) != -1;
    }

    public boolean first(_Cu source) throws IOException {
        return first(source, 0);
    }

    public boolean previous(_Cu source, int next) throws IOException {
        return move(source, next, false, false, false) != -1;
    }

    public boolean previous(_Cu source) throws IOException {
        return previous(source, 0);
    }

    public boolean last(_Cu source, int next) throws IOException {
        return move(source, next, true, false, false) != -1;
    }

    public boolean last(_Cu source) throws IOException {
        return last(source, 0);
    }

    /**
     * Returns {@code true} if an item with exactly the key {@code source}
     * exists in this space.
     *
     * @throws IOException
     */
    public boolean exists(_Cu source) throws IOException {
        // The search runs on a copy, so the caller's key is never moved.
        _Cu c = _Cu.alloc(source);
        int s = c.length();
        try {
            // The found key must also keep its original length. An item that only extends source,
            // or any negative result, counts as absent.
            return (move(c, s, true, true, true) >= 0) && c.length() == s;
        } finally {
            _Cu.dispose(c);
        }
    }

    /**
     * Moves {@code source} within the space.
     *
     * @return -1 if no item was found
     * @throws IOException
     */
    public abstract int move(_Cu source, int next, boolean skip, boolean direction,
            boolean detail) throws IOException;

    /**
     * Deletes the items below the first {@code length} components of
     * {@code cu} (but not the prefix item itself), then inserts {@code cu}.
     *
     * @param cu
     *            key to insert
     * @param length
     *            cu prefix length to delete.
     * @throws IOException
     */
    public void update(_Cu cu, int length) throws IOException {
        _Cu c = _Cu.alloc(cu);
        try {
            // Cutting the copy to length leaves the prefix key whose subspace is cleared.
            c.setLength(length);
            // Deleting before inserting matters. cu lies under its own prefix, so inserting first
            // would let deleteSubspace remove it again.
            deleteSubspace(c, false);
            this.insert(cu);
        } finally {
            _Cu.dispose(c);
        }
    }

    /**
     * Like {@link #update(_Cu, int)}, but {@code skip} decides whether the
     * prefix item itself is deleted too.
     *
     * @throws IOException
     */
    public void update(_Cu cu, int length, boolean skip) throws IOException {
        _Cu c = _Cu.alloc(cu);
        try {
            c.setLength(length);
            deleteSubspace(c, skip);
            this.insert(cu);
        } finally {
            _Cu.dispose(c);
        }
    }

    public abstract long getMaxDiff(_Cu lastCu, _Cu nextCu) throws IOException;

    public abstract long getMinDiff(_Cu lastCu, _Cu nextCu) throws IOException;

    /**
     * Returns the maximum length of any item in this {@code ItemSpace}.
     *
     * @return the maximum length of any item in this {@code ItemSpace}.
     */
    public abstract int getMaxItemLength();

    /**
     * Closes this {@code ItemSpace}. The base implementation is a no-op.
     */
    public void close() throws IOException {
        return;
    }

    /**
     * The base implementation always returns false.
     *
     * @return {@code true} if space has closed itself
     */
    public boolean isClosed() {
        return false;
    }

    /**
     * The base implementation is a no-op.
     */
    public void dispose() {
        return;
    }

    /**
     * The base implementation always returns true.
     */
    public boolean isWriteable() {
        return true;
    }

    /**
     * Clears all items from this ItemSpace.
     * 
     * @return this {@link _ItemSpace}.
     * @throws IOException
     */
    public _ItemSpace clear() throws IOException {
        _Cu cu = _Cu.alloc();
        try {
            // cu keeps the key that was just deleted, so the next step continues from there.
            while (next(cu)) {
                delete(cu);
            }
        } finally {
            cu.dispose();
        }
        return this;
    }

    /**
     * @param sourceItemSpace
     *            {@code ItemSpace} whose contents to copy
     * @return this {@link _ItemSpace}
     * @throws IOException
     */
    public _ItemSpace copyFrom(_ItemSpace sourceItemSpace) throws IOException {
        _Cu cu = _Cu.alloc();
        try {
            clear();
            while (sourceItemSpace.next(cu)) {
                insert(cu);
            }
        } finally {
            cu.dispose();
        }
        return this;
    }

    /**
     * @param prefix
     *            prefix of items that will be removed from this
     *            {@link _ItemSpace} and replaced
     * @param sourceItemSpace
     *            source {@link _ItemSpace}
     * @param sourcePrefix
     *            prefix of the items that will replace any existing items under
     *            the prefix.
     * @return this {@link _ItemSpace}.
     * @throws IOException
     */
    public _ItemSpace copyFrom(Object prefix, _ItemSpace sourceItemSpace, Object sourcePrefix)
            throws IOException {

        _Cu cu = _Cu.alloc();
        if (prefix != null)
            cu.append(prefix);

        // Each copied item is rebuilt from this many destination components plus the source item's
        // tail.
        int prefixLength = cu.length();

        _Cu scu = _Cu.alloc();
        if (sourcePrefix != null)
            scu.append(sourcePrefix);
        int ss = scu.length();

        try {
            // remove old values
            deleteSubspace(cu);

            // insert new values
            while (sourceItemSpace.next(scu, ss)) {
                // Example: with prefix [Q] and sourcePrefix [P], source item [P, a, b] is inserted
                // here as [Q, a, b].
                cu.setLength(prefixLength).append(scu, ss);
                insert(cu);
            }
        } finally {
            cu.dispose();
            scu.dispose();
        }
        return this;
    }

    /**
     * Deletes all items under the given partial key.
     * 
     * @param prefix
     *            prefix of items to delete
     * @return this {@link _ItemSpace}.
     * @throws IOException
     */

    public _ItemSpace deleteSubspace(Object prefix) throws IOException {
        _Cu cu = _Cu.alloc().append(prefix);
        int length = cu.length();
        try {
            // next only moves on from cu, so the item equal to the prefix itself is deleted here,
            // first.
            delete(cu);
            while (next(cu, length)) {
                delete(cu);
            }
        } finally {
            cu.dispose();
        }
        return this;
    }

    /**
     * Deletes all items below the given partial key; the item with the key
     * itself is only deleted if {@code includePrefix} is set.
     */
    public _ItemSpace deleteSubspace(Object prefix, boolean includePrefix) throws IOException {
        _Cu cu = _Cu.alloc().append(prefix);
        int length = cu.length();
        try {
            // With includePrefix false, the item equal to the prefix survives and only the keys
            // below it go.
            if (includePrefix)
                delete(cu);
            while (next(cu, length)) {
                delete(cu);
            }
        } finally {
            cu.dispose();
        }
        return this;
    }

    /**
     * @param switched
     *            other {@link _ItemSpace} from which the intersection values are
     *            computed.
     * @return this {@link _ItemSpace}.
     * @throws IOException
     */
    public _ItemSpace intersect(_ItemSpace switched) throws IOException {
        return intersect(null, switched, null);
    }

    /**
     * @param __ItemSpace
     *            {@link _ItemSpace} to intersect with this one.
     * @return the given {@link _ItemSpace}.
     * @throws IOException
     */
    public _ItemSpace intersectInto(_ItemSpace __ItemSpace) throws IOException {
        return __ItemSpace.intersect(this);
    }

    /**
     * @param prefix
     *            prefix of items to intersect in this 'space'
     * @param __space
     *            other {@link _ItemSpace} from which the intersection values are
     *            computed.
     * @param scrolled
     *            the subspace indicated in {@code __space} by which this
     *            ItemSpace should be intersected
     * @return this {@link _ItemSpace}
     * @throws IOException
     */
    public _ItemSpace intersect(Object prefix, _ItemSpace __space, Object scrolled)
            throws IOException {

        _Cu cu = _Cu.alloc();
        if (prefix != null)
            cu.append(prefix);
        int prefixLength = cu.length();
        _Cu scu = _Cu.alloc();
        if (scrolled != null)
            scu.append(scrolled);
        int ss = scu.length();

        // If the other subspace has no items, nothing here can match, so the whole prefix subspace
        // is deleted.
        if (!__space.next(scu, ss)) {
            cu.dispose();
            scu.dispose();
            deleteSubspace(prefix);
            return this;
        }

        // false once the other space has no item at or after the current one
        boolean found = true;
        // An empty subspace here leaves nothing to delete.
        if (!next(cu, prefixLength)) {
            cu.dispose();
            scu.dispose();
            return this;
        }
        try {
            for (;;) {
                // Once found is false, cmp is forced negative, so every remaining item under
                // prefix is deleted. The loop ends only when this side runs out.
                int cmp = found ? cu.compare(prefixLength, scu, ss) : -1;
                if (cmp < 0) {
                    delete(cu);
                    if (!next(cu, prefixLength)) {
                        break;
                    }
                } else if (cmp > 0) {
                    // cu's tail is placed under the other prefix so that first can seek the other
                    // space to the same relative key.
                    scu.setLength(ss).append(cu, prefixLength);
                    found = __space.first(scu, ss);
                } else {
                    scu.setLength(ss).append(cu, prefixLength);
                    found = __space.next(scu, ss);
                    if (!next(cu, prefixLength)) {
                        break;
                    }
                }
            }
        } finally {
            cu.dispose();
            scu.dispose();
        }
        return this;
    }

    /**
     * @see _ItemSpace#intersect(Object, _ItemSpace, Object)
     * @param prefix
     *            prefix of items in this ItemSpace
     * @param vector
     *            ItemSpace that is intersected with this one.
     * @param scrolled
     *            prefix of the items in {@code vector} to intersect
     * @return the given {@code vector}
     * @throws IOException
     */
    public _ItemSpace intersectInto(Object prefix, _ItemSpace vector, Object scrolled)
            throws IOException {
        // The roles swap: vector is changed and returned, and this space only supplies items.
        return vector.intersect(scrolled, this, prefix);
    }

    /**
     * Returns true if the items of this {@code _ItemSpace} under
     * {@code therePrefixCu} equal the items of {@code that} under
     * {@code hereCu}. Stops at the first inequality.
     *
     * @param therePrefixCu
     *            prefix of the items in this {@code _ItemSpace}
     * @param that
     *            {@code _ItemSpace} to check for equality with this {@code _ItemSpace}
     * @param hereCu
     *            prefix of the items in {@code that}
     * @return true if this space was equal to that space
     * @throws IOException
     */
    public boolean equals(Object therePrefixCu, _ItemSpace that, Object hereCu) throws IOException {
        _Cu thereCu = _Cu.alloc(therePrefixCu);
        int thereMaroonLength = thereCu.length();
        _Cu thisCu = _Cu.alloc(hereCu);
        int hereMaroonLength = thisCu.length();
        try {
            // Both subspaces are walked in lockstep. Each pair of full keys must be equal.
            while (next(thereCu, thereMaroonLength)) {
                if (that.next(thisCu, hereMaroonLength)) {
                    if (!thereCu.equals(thisCu)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // After this side runs out, any item still left in that means it holds more items.
            if (that.next(thisCu, hereMaroonLength)) {
                return false;
            }
        } finally {
            thereCu.dispose();
            thisCu.dispose();
        }
        return true;
    }

    /**
     * Removes from this {@code _ItemSpace} all items of the given one.
     *
     * @param difference
     *            with ItemSpace to remove from this {@code _ItemSpace}
     * @return this _ItemSpace
     * @throws IOException
     */
    public _ItemSpace difference(_ItemSpace difference) throws IOException {
        return difference(null, difference, null);
    }

    /**
     * Removes this from the given difference
     *
     * @param difference
     *            with ItemSpace from which to remove this {@code _ItemSpace}
     * @return the given ItemSpace
     * @throws IOException
     */
    public _ItemSpace differenceInto(_ItemSpace difference) throws IOException {
        return difference.difference(this);
    }

    /**
     * Removes the items of this {@code _ItemSpace} under {@code cuprefix} from
     * the given ItemSpace under {@code differencePrefix}.
     *
     * @param cuprefix
     *            prefix of the items in this {@code _ItemSpace}
     * @param difference
     *            ItemSpace to remove the items from
     * @param differencePrefix
     *            prefix of the items in {@code difference}
     * @return the given ItemSpace
     * @throws IOException
     */

    public _ItemSpace differenceInto(Object differencePrefix, _ItemSpace difference,
            Object cuprefix) throws IOException {
        // Items of this space are read under differencePrefix and deleted from difference under
        // cuprefix. The space that changes is difference.
        return difference.difference(cuprefix, this, differencePrefix);
    }

    /**
     * Removes from this {@code _ItemSpace} under {@code prefix} the items of
     * {@code difference} under {@code differencePrefix}.
     *
     * @param difference
     *            with ItemSpace to remove from this {@code _ItemSpace}
     * @return this _ItemSpace
     * @throws IOException
     */
    public _ItemSpace difference(Object prefix, _ItemSpace difference, Object differencePrefix)
            throws IOException {
        // Despite the names, hereCu walks the difference space under differencePrefix, and thereCu
        // is the key deleted from this space.
        _Cu hereCu, thereCu;
        hereCu = _Cu.alloc();
        thereCu = _Cu.alloc();
        try {

            if (prefix != null)
                thereCu.append(prefix);
            if (differencePrefix != null)
                hereCu.append(differencePrefix);

            int hereMaroonLength = hereCu.length();
            int thereMaroonLength = thereCu.length();

            while (difference.next(hereCu, hereMaroonLength)) {
                // The tail after differencePrefix is rebased under prefix before it is deleted
                // here.
                thereCu.setLength(thereMaroonLength).append(hereCu, hereMaroonLength);
                delete(thereCu);
            }

        } finally {
            hereCu.dispose();
            thereCu.dispose();
        }
        return this;
    }

    /**
     * Adds all items of the given ItemSpace {@code mixed} to this ItemSpace.
     *
     * @param mixed
     *            contains items to add to this {@code _ItemSpace}
     * @return the given {@code mixed}
     * @throws IOException
     */
    public _ItemSpace union(_ItemSpace mixed) throws IOException {
        // The items go into this space, but the return value is mixed, because unionInto returns
        // its receiver.
        return mixed.unionInto(this);
    }

    /**
     * Adds all this ItemSpace items to the given {@code axes}.
     *
     * @param axes
     *            ItemSpace to which to add this {@code _ItemSpace}
     * @return this _ItemSpace
     * @throws IOException
     */
    public _ItemSpace unionInto(_ItemSpace axes) throws IOException {

        _Cu cu = _Cu.alloc();
        try {
            while (next(cu)) {
                axes.insert(cu);
            }
        } finally {
            cu.dispose();
        }
        return this;
    }

    /**
     * Adds the items of {@code space} under {@code hereCu} to this
     * {@code _ItemSpace} under {@code therePrefixCu}.
     *
     * @param therePrefixCu
     *            prefix for the added items in this {@code _ItemSpace}
     * @param space
     *            ItemSpace that contains items to add to this {@code _ItemSpace}
     * @param hereCu
     *            prefix of the items in {@code space}
     * @return the given {@code space}
     * @throws IOException
     */

    public _ItemSpace union(Object therePrefixCu, _ItemSpace space, Object hereCu)
            throws IOException {
        // The return value is space, the receiver of unionInto.
        return space.unionInto(hereCu, this, therePrefixCu);
    }

    /**
     * Adds the items of this ItemSpace under {@code from} to the given
     * ItemSpace under {@code prefix}.
     *
     * @param from
     *            prefix of the items in this ItemSpace
     * @param difference
     *            ItemSpace to add the items to
     * @param prefix
     *            prefix for the added items in the given ItemSpace
     * @return this ItemSpace
     * @throws IOException
     */
    public _ItemSpace unionInto(Object from, _ItemSpace difference, Object prefix)
            throws IOException {

        _Cu cu = _Cu.alloc();
        if (from != null) {
            cu.append(from);
        }
        int l1 = cu.length();
        _Cu newCu = _Cu.alloc();
        if (prefix != null) {
            newCu.append(prefix);
        }
        int l2 = newCu.length();
        try {
            while (next(cu, l1)) {
                // setLength(l2) drops the previous item's tail, so each insert starts from the
                // bare target prefix.
                newCu.setLength(l2).copyFrom(cu, l1);
                difference.insert(newCu);
            }
        } finally {
            cu.dispose();
            newCu.dispose();
        }
        return this;
    }

    /**
     * Writes following items into {@code buff}, each as two zero bytes, a
     * 16-bit byte length and the item data. 3576 is the maximum packet length
     * in bytes.
     *
     * @return the number of bytes written, or -1 if none
     */
    public int nextItems(_Cu cu, int length, byte[] buff, int offs, int len) throws IOException {
        // Checking bounds first guarantees no write past the end of buff.
        if (offs + len > buff.length) {
            throw new IllegalArgumentException("offset + length > buff.length");
        }
        // len must leave room for at least one packet of the maximum length, or no item could ever
        // be written.
        if (len < 3576) {
            throw new IllegalArgumentException("length < ItemPacket.MAX_PACKET_LENGTH_BYTES");
        }

        int low = offs;
        // Room is checked before next is called. Testing next first would move cu past an item
        // that then has no space and would be lost.
        for (int endOfBuff = offs + len; low + 3576 <= endOfBuff && next(cu, length);) {
            // The header length is d[0] doubled. For example, d[0]=10 gives ibl=20, written as
            // bytes 0, 0, 0x00, 0x14 before the 20 data bytes.
            int ibl = cu.contents[0] * 2;
            buff[low++] = 0;
            buff[low++] = 0;
            // Only the low 16 bits of ibl are written, big-endian.
            buff[low++] = (byte)(ibl >> 8);
            buff[low++] = (byte)ibl;

            _Cu.copyCharsToBytes(cu.contents, 1, buff, low, ibl);
            low += ibl;
        }
        // -1 instead of 0 lets callers tell "no more items" apart from a written packet.
        if (low == offs) {
            return -1;
        }
        return low - offs;
    }

    /**
     * @return the transaction manager; the base implementation returns null
     */
    public _ItemSpaceTransactionManager getTransactionManager() {
        return null;
    }

    public String toString() {
        _Cu thatCu = _Cu.alloc().append('\0').append('\0');
        StringBuffer sb = new StringBuffer();
        int n = 0;
        try {
            while (next(thatCu)) {
                // At most 100 items are listed, followed by one truncation line.
                if (n++ >= MAX_TO_STRING_LINES) {
                    sb.append("ItemSpace.toString() truncated: over 100 Items..\n");
                    break;
                }
                sb.append(thatCu.toString());
                sb.append("\n");
            }
        } catch (IOException ioe) {
            sb.append(ioe.getMessage());
            sb.append("\n");
        } finally {
            thatCu.dispose();
        }
        return sb.toString();
    }

    /**
     * The maximum number of items to convert to a string through the toString()
     * method.
     */
    public final static int MAX_TO_STRING_LINES = 100;
}
