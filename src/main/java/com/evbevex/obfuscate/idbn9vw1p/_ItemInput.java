package com.evbevex.obfuscate.idbn9vw1p;

/**
 * A source of items.
 */
public abstract class _ItemInput {
}
