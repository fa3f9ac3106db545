package com.evbevex.fisheye.util.diff;

/**
 * The position of one diff hunk: its first line and line count in the old ("from") and the new
 * ("to") file.
 */
public interface SectionSpec
{
    int getFrom();

    int getFromCount();

    int getTo();

    int getToCount();
}
