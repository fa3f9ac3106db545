package com.evbevex.fisheye.perforce.client;

/**
 * Reads the output of one p4 command.
 */
public interface P4Processor {

    /**
     * The global p4 option asking for the output form this processor reads (e.g. "-ztag"), or
     * null for plain output.
     */
    String getFormatOption();
}
