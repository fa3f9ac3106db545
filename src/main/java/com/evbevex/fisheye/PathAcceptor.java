package com.evbevex.fisheye;

/**
 * Decides whether a path is taken.
 */
public interface PathAcceptor {

    boolean accept(Path path);
}
