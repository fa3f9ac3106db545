package com.evbevex.crucible.iterative;

/**
 * The "iterativeReviewHelper" bean that the create-review-from-changeset action is given, for
 * suggesting existing reviews a changeset belongs to (iterative reviews). The action of this
 * version makes no suggestions, so the helper has no operations.
 */
public class IterativeReviewHelper {
}
