package com.evbevex.fisheye.perforce;

import java.util.ArrayList;
import java.util.List;

/**
 * A p4 branch specification: its name and the mappings of its view.
 */
public class P4BranchSpec {

    private final String name;
    private final List<P4BranchMapping> mappings = new ArrayList<P4BranchMapping>();

    public P4BranchSpec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<P4BranchMapping> getMappings() {
        return mappings;
    }

    public void addMapping(P4BranchMapping mapping) {
        mappings.add(mapping);
    }
}
