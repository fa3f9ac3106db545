package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.fisheye.ui.filedecoration.LineDecorator;

import java.util.List;

/**
 * A plugin module that adds gutters (line annotations) to the file view.
 */
public interface GutterRenderer {
    List<LineDecorator> getAnnotationDecorators(String repository, String path, String revision);
}
