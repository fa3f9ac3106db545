package com.evbevex.fisheye.syntax;

/**
 * The kinds of linker a {@link Linker} can be made of.
 */
public enum Type
{
    /** links to issues in linked JIRA projects */
    ISSUE,
    /** the repository's (or the default) configured linker */
    REPOSITORY,
    /** links to reviews */
    REVIEW;

    /**
     * @return all kinds, in the order they are applied by default
     */
    public static Type[] defaultLinkers()
    {
        return new Type[] {REPOSITORY, ISSUE, REVIEW};
    }
}
