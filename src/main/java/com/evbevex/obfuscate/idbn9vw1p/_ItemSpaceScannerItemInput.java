package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * Iterates over a segment of items in an {@code ItemSpace}.
 *
 */

public class _ItemSpaceScannerItemInput extends _ItemInput {

    /**
     * The {@code _ItemSpace} this input is iterating over.
     */
    _ItemSpace scannedSpace;

    /**
     * Current scanning position.
     */
    _Cu cu = _Cu.alloc();

    /**
     * Length of the key prefix that all scanned items share.
     */
    int prefixLength;

    /**
     * Only true when closed.
     */
    boolean closed;

    /**
     * Creates a new {@code ItemSpaceScannerItemInput} that gets items from the the given
     * {@code scannedSpace}.
     *
     * @param scannedSpace
     *            The {@code _ItemSpace} from which this input will read its items.
     */
    public _ItemSpaceScannerItemInput(_ItemSpace scannedSpace) {
        // With an empty cu and prefix length 0, scanning covers the whole space.
        this.scannedSpace = scannedSpace;
    }

    /**
     * Creates a new {@code _ItemSpaceScannerItemInput} that gets items from the the given
     * {@code scannedSpace}, starting at {@code cuStart}.
     *
     * @param scannedSpace
     *            The {@code _ItemSpace} from which this input will read its items.
     * @param cuStart
     *            The key from which to start scanning.
     * @param pl
     *            Length of the prefix of {@code cuStart} that scanned items share.
     */
    public _ItemSpaceScannerItemInput(_ItemSpace scannedSpace, _Cu cuStart, int pl) {
        if (scannedSpace == null) {
            throw new IllegalArgumentException("scannedSpace == null");
        }
        if (cuStart == null) {
            throw new IllegalArgumentException("cuStart == null");
        } else if (cuStart.length() < pl) {
            throw new IllegalArgumentException("cuStart.length() < pl: pl=" + pl
                    + " cuStart=" + cuStart);
        }

        this.scannedSpace = scannedSpace;
        cu.copyFrom(cuStart);
        this.prefixLength = pl;
    }

    /**
     * Return the {@code ItemSpace} this is scanning.
     *
     * @return The {@code ItemSpace} this is scanning.
     */
    public _ItemSpace getScannedItemSpace() {
        return scannedSpace;
    }

    /**
     * Copies the next item from the scanned space into {@code dst}.
     *
     * @param dst the _Cu to get the next tuple
     * @return true if tuple is returned, false if the space is exhausted
     */
    public boolean readItem(_Cu dst) throws IOException {
        // cu advances even when dst is later ignored, so each item is returned once.
        if (scannedSpace.next(cu, prefixLength)) {
            dst.copyFrom(cu);
            return true;
        }
        return false;
    }

    /**
     * Writes the next items from the scanned space into {@code buff}.
     *
     * @param buff the array to get the next packet
     * @param offset starting offset in {@code buff}
     * @param length number of bytes available from {@code offset}
     * @return the number of bytes written, or -1 if none
     */
    public int readItems(byte[] buff, int offset, int length) throws IOException {
        // length must be at least the maximum packet length that nextItems requires, or it throws.
        return scannedSpace.nextItems(cu, prefixLength, buff, offset, length);
    }

    /**
     * Resets the scanning position back to iterating over all items.
     */
    public void reset() {
        cu.clear();
        // An empty key with prefix length 0 restarts scanning at the whole space.
        prefixLength = 0;
    }

    /**
     * Resets the scanning position to a subset of the items using
     * {@code start} and {@code pl}.
     *
     */
    public void reset(_Cu start, int pl) {
        // The same checks apply as in the constructor. The scanned space itself stays unchanged.
        if (start == null) {
            throw new IllegalArgumentException("cuStart == null");
        } else if (start.length() < pl) {
            throw new IllegalArgumentException("cuStart.length() < pl: pl=" + pl + " cuStart="
                    + start);
        }

        cu.copyFrom(start);
        prefixLength = pl;
    }

    /**
     * Closes this input.
     */
    public void close() throws IOException {
        // The closed flag makes close idempotent. Closing this input also closes the scanned
        // space.
        if (!closed) {
            scannedSpace.close();
            cu.dispose();
            closed = true;
        }
    }

    /**
     * Returns a fixed estimate of the memory used by this input.
     */
    public long getMemoryUsageBytes() {
        return 3388L;
    }

    public void dispose() {
        _Cu.dispose(cu);
    }

    public String toString() {
        // This embeds the space's own listing, which is limited to 100 items.
        return "ItemSpaceScannerItemInput[" + scannedSpace.toString() + " cu=" + cu + "]";
    }
}
