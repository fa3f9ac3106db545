package com.evbevex.fisheye.vis;

/**
 * The shade of text drawn over an annotated line's background colour.
 */
public enum OverlayColor {
    /** dark text, for light backgrounds */
    DARK,
    /** light text, for dark backgrounds */
    LIGHT,
    /** the page's normal text colour */
    NORMAL
}
