package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.ui.filedecoration.LineDecorator;

/**
 * A column beside the lines of a viewed file, filled by a plugin's line decorator.
 */
public class Gutter {
    private final LineDecorator decorator;

    public Gutter(LineDecorator decorator) {
        this.decorator = decorator;
    }

    public LineDecorator getDecorator() {
        return decorator;
    }
}
