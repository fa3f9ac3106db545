package com.evbevex.fisheye.crossrepo;

/**
 * A document written to the cross-repository index in batches.
 */
public interface BatchableDoc {

    /**
     * Rough size of the document; a batch is full when the weights of its documents add up to
     * the configured limit.
     */
    int getWeight();
}
