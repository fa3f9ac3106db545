package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Something that can append itself to a cursor as components.
 */
public interface _CuAppendable {
    void appendTo(_Cu to);
}
