package com.evbevex.obfuscate.idbn9vw1p;

/**
 * The store that cell lists are allocated from; numbers them in order.
 */
class _CellStore {
    private int lists;

    /**
     * A new, empty cell list.
     */
    synchronized _CellList newCellList() {
        return new _CellList(lists++);
    }
}
