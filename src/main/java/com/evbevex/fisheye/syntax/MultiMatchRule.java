/*
 * Combines several regular-expression and literal-string rules into one pattern, so a single
 * search finds the earliest position where any of them can match. It then lets each child rule try
 * at that position. The constructor builds the combined pattern from the children. process moves
 * the input offset to the match start and runs the children in order until one advances the
 * offset. The action and predicate setters and performAction throw, because the composite has no
 * action of its own, while resolveRefs forwards to every child.
 */
package com.evbevex.fisheye.syntax;

import com.atlassian.fecru.util.Patterns;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class MultiMatchRule extends MatchRule {
    final Iterable<MatchRule> matchRules;
    final Pattern multiPattern;

    public MultiMatchRule(Iterable<MatchRule> matchRules) {
        this.matchRules = matchRules;
        // Throws IllegalArgumentException if any child is neither a RegexpMatchRule nor a
        // StringMatchRule.
        multiPattern = Patterns.combine(Iterables.transform(matchRules, matchRuleToPatternFunction));
    }

    public boolean process(InputState input, RegionList outputRegions) {
        Matcher m = multiPattern.matcher(input.getFullChars());

        // The search starts at the current offset; no hit means no child can match anywhere in the
        // rest of the input.
        if (m.find(input.getOffset())) {
            // if we tried the multiRule to the end of the string, we can only match
            // something after we find it again, so we can remember that the longest match we found
            // is from the start offset to whatever m.start() is
            input.resetOffset(m.start());

            // Children are tried in iteration order, and the first one that moves the offset past
            // m.start() wins while later ones are skipped; if none advances, true is still
            // returned with the offset left at m.start().
            for (MatchRule matchRule : matchRules) {
                // A false from a child is passed straight up without trying the remaining
                // children.
                if(!matchRule.process(input, outputRegions))
                    return false;
                if (input.getOffset() > m.start())
                    return true;
            }
            return true;
        } else {
            // Jumps the offset to the end of the input, since no later position can match either;
            // the result is still true.
            input.resetOffset(input.length());
            return true;
        }
    }

    @Override
    public void resolveRefs(ContextDefinition parent) {
        for (MatchRule matchRule : matchRules) {
            matchRule.resolveRefs(parent);
        }
    }

    @Override
    public void setAction(MatchAction action) {
        throw new IllegalStateException("method call not allowed");
    }

    @Override
    public void setPredicate(MatchPredicate predicate) {
        throw new IllegalStateException("method call not allowed");
    }

    @Override
    public void setPredicate(String predicateClass) throws ClassNotFoundException {
        throw new IllegalStateException("method call not allowed");
    }

    @Override
    protected boolean performAction(InputState input, int charCount, Map<String, Region> matchRegions, RegionList outputRegions) {
        throw new IllegalStateException("method call not allowed");
    }

    /**
     * Maps each child to its pattern: a regexp rule gives its own compiled pattern, and a string
     * rule's text is quoted so regex metacharacters match literally, e.g. "a.b" matches only that
     * text and not "axb".
     */
    static private Function<MatchRule, Pattern> matchRuleToPatternFunction = new Function<MatchRule, Pattern>() {
        public Pattern apply(@Nullable MatchRule matchRule) {
            if (matchRule instanceof RegexpMatchRule) {
                RegexpMatchRule regexpMatchRule = (RegexpMatchRule) matchRule;
                return regexpMatchRule.getPattern();
            }
            if (matchRule instanceof StringMatchRule) {
                StringMatchRule stringMatchRule = (StringMatchRule) matchRule;
                return Pattern.compile(Pattern.quote(stringMatchRule.getString()));
            }
            throw new IllegalArgumentException(matchRule + " should be either RegexpMatchRule or StringMatchRule");

        }
    };
}
