package com.evbevex.fisheye.syntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What happens on a rule's match: regions are made for it, then the match is consumed; the scan may
 * then enter a context (whose end also ends the regions over the whole match) or leave the current
 * one.
 */
public class MatchAction
{
    private final List<RegionGenerator> regionGenerators = new ArrayList<RegionGenerator>();
    private ContextReference contextReference;
    private ContextDefinition context;
    private boolean exit;

    public void addRegionGenerator(RegionGenerator generator)
    {
        regionGenerators.add(generator);
    }

    /**
     * Enters the named context (a context of the rule's enclosing definition) after the match.
     */
    public void setContext(ContextReference contextReference)
    {
        this.contextReference = contextReference;
    }

    /**
     * Leaves the current context after the match.
     */
    public void setExit(boolean exit)
    {
        this.exit = exit;
    }

    void resolveRefs(ContextDefinition parent)
    {
        if (contextReference != null)
        {
            context = parent.getContextDef(contextReference);
            if (context == null)
            {
                throw new IllegalStateException("Unknown context '" + contextReference.getName() + "' in " + parent.getName());
            }
        }
    }

    /**
     * @return false when the current context is to be left
     */
    boolean perform(InputState input, int charCount, Map<String, Region> matchRegions, RegionList outputRegions)
    {
        input.consume(charCount);
        int end = -1;
        if (context != null)
        {
            context.generateRegions(input, outputRegions);
            end = input.getOffset();
        }
        for (RegionGenerator generator : regionGenerators)
        {
            Region region = generator.generate(input, matchRegions, end);
            if (region != null)
            {
                outputRegions.add(region);
            }
        }
        return !exit;
    }

    @Override
    public String toString()
    {
        return regionGenerators + (contextReference != null ? " " + contextReference : "") + (exit ? " exit" : "");
    }
}
