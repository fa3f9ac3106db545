package com.evbevex.fisheye.syntax;

import java.util.Map;

/**
 * A rule of a context: tried at the scan position, and on a match (that its predicate, if any,
 * accepts) its action runs and the match is consumed.
 */
public abstract class MatchRule
{
    private MatchAction action;
    private MatchPredicate predicate;

    /**
     * Tries the rule at the input's position.
     *
     * @return false when the current context is to be left
     */
    public abstract boolean process(InputState input, RegionList outputRegions);

    /**
     * Runs the action for a match found at the input's position.
     *
     * @param matchRegions the match ("0") and its groups ("1", "2", ...)
     * @return false when the current context is to be left
     */
    protected boolean processMatch(InputState input, Map<String, Region> matchRegions, RegionList outputRegions)
    {
        if (predicate != null && !predicate.checkMatch(input, matchRegions))
        {
            return true;
        }
        int charCount = matchRegions.get("0").getEnd() - input.getOffset();
        return performAction(input, charCount, matchRegions, outputRegions);
    }

    /**
     * Consumes the match and runs the action (if any).
     *
     * @return false when the current context is to be left
     */
    protected boolean performAction(InputState input, int charCount, Map<String, Region> matchRegions, RegionList outputRegions)
    {
        if (action == null)
        {
            input.consume(charCount);
            return true;
        }
        return action.perform(input, charCount, matchRegions, outputRegions);
    }

    /**
     * Links the context the action enters to its definition among the parent's contexts.
     */
    public void resolveRefs(ContextDefinition parent)
    {
        if (action != null)
        {
            action.resolveRefs(parent);
        }
    }

    public void setAction(MatchAction action)
    {
        this.action = action;
    }

    public void setPredicate(MatchPredicate predicate)
    {
        this.predicate = predicate;
    }

    /**
     * Uses a new instance of the named class (a {@link MatchPredicate} with a public no-argument
     * constructor) as predicate.
     */
    public void setPredicate(String predicateClass) throws ClassNotFoundException
    {
        Class<?> type = Class.forName(predicateClass);
        if (!MatchPredicate.class.isAssignableFrom(type))
        {
            throw new IllegalArgumentException(predicateClass + " is not a MatchPredicate");
        }
        try
        {
            setPredicate((MatchPredicate) type.newInstance());
        }
        catch (InstantiationException e)
        {
            throw new IllegalArgumentException("Cannot create " + predicateClass, e);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException("Cannot create " + predicateClass, e);
        }
    }
}
