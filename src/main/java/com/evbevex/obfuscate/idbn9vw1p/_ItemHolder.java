package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Receives items from an iteration.
 */
public interface _ItemHolder {
    /**
     * Takes the item made of the chars of {@code srcCu} from {@code offset}
     * on.
     */
    int setItem(_Cu srcCu, int offset);
}
