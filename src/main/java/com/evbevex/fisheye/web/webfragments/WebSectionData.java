package com.evbevex.fisheye.web.webfragments;

/**
 * A plugin web section as drawn on a page: name, complete key of its module, location and label.
 */
public class WebSectionData {
    private final String name;
    private final String moduleKey;
    private final String location;
    private final String label;

    public WebSectionData(String name, String moduleKey, String location, String label) {
        this.name = name;
        this.moduleKey = moduleKey;
        this.location = location;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }
}
