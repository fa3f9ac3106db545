package com.evbevex.fisheye.syntax;

import java.io.IOException;

/**
 * Walks the regions of a {@link RegionList} in text order, outer regions before the regions nested
 * in them.
 */
public interface RegionListVisitor
{
    void start() throws IOException;

    void regionStart(Region region) throws IOException;

    void regionEnd(Region region) throws IOException;

    void end() throws IOException;
}
