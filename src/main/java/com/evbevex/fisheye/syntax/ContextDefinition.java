/*
 * A named syntax context holding an ordered list of match rules and a map of child contexts.
 * resolveRefs must run before generateRegions: it resolves each child first, then lets every rule
 * resolve its references against this context. generateRegions then walks the InputState, trying
 * every rule at each position and appending regions to the shared RegionList.
 */
package com.evbevex.fisheye.syntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextDefinition {
    private final String name;
    private List<MatchRule> matchRules = new ArrayList<MatchRule>();
    private Map<String, ContextDefinition> contexts = new HashMap<String, ContextDefinition>();
    /**
     * Once the output list passes this many regions, generation stops early.
     */
    private static final int MAX_REGIONS = 200000; // limit for number of regions - safety net

    public ContextDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addContextDef(String name, ContextDefinition child) {
        contexts.put(name, child);
    }

    public ContextDefinition getContextDef(ContextReference ref) {
        return contexts.get(ref.getName());
    }

    public void addMatchRule(MatchRule m) {
        matchRules.add(m);
    }

    public void resolveRefs() {
        for (String name : contexts.keySet()) {
            ContextDefinition cd = contexts.get(name);
            cd.resolveRefs();
        }
        for (MatchRule matcher : matchRules) {
            matcher.resolveRefs(this);
        }
    }

    /**
     * Each pass offers the current position to every rule in order; a rule returning false ends
     * this context and hands control back to the caller.
     */
    public void generateRegions(InputState input, RegionList outputRegions) {

        while (input.hasMoreChars()) {

            boolean exitContext = false;
            int offset = input.getOffset();

            for (MatchRule matcher : matchRules) {
                if (!matcher.process(input, outputRegions)) {
                    exitContext = true;
                    break;
                }
            }

            // limiters - if we have too many regions, or it's taking too long, just finish
            if (exitContext || outputRegions.size() > MAX_REGIONS || input.isOverTime())
                return;

            // When no rule moved the offset, one character is consumed so the loop always advances
            // and cannot spin on the same position.
            if (offset == input.getOffset())
                input.consume();
        }
    }

    @Override
    public String toString() {
        String res = "ContextDef{name=" + name + ";subcontexts={";
        String sep = "";
        for (Map.Entry<String, ContextDefinition> entry : contexts.entrySet()) {
            res += sep + entry;
            sep = ",";
        }
        res += "};matchRules={";
        sep = "";
        for (MatchRule matcher : matchRules) {
            res += sep + matcher;
            sep = ",";
        }
        res += "}}";
        return res;
    }
}
