/*
 * An immutable pair of a syntax type and a wiki start date, compared by value through one shared
 * array.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;
import java.util.Date;

/**
 * How commit messages are rendered: plain, or wiki markup for commits from the given date on.
 */
public class CommitMessageSyntaxSettings {
    public enum SyntaxType {
        PLAIN, WIKI
    }

    private final SyntaxType syntaxType;
    private final Date wikiSyntaxStartDate;

    /**
     * Nothing ties the date to the type: a PLAIN setting may carry a date, a WIKI one may have
     * null, and either way the date takes part in equality.
     */
    public CommitMessageSyntaxSettings(SyntaxType syntaxType, Date wikiSyntaxStartDate) {
        this.syntaxType = syntaxType;
        this.wikiSyntaxStartDate = wikiSyntaxStartDate;
    }

    public SyntaxType getSyntaxType() {
        return syntaxType;
    }

    public Date getWikiSyntaxStartDate() {
        return wikiSyntaxStartDate;
    }

    @Override
    public boolean equals(Object o) {
        // Dates compare by their millisecond value through Date.equals. Two settings made from
        // separate Date objects for the same instant are therefore equal.
        return o instanceof CommitMessageSyntaxSettings && Arrays.equals(values(),
                ((CommitMessageSyntaxSettings) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {syntaxType, wikiSyntaxStartDate};
    }
}
