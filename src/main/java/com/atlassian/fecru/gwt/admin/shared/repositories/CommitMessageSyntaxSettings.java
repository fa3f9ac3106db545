package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.Date;

/**
 * How commit messages are rendered: as plain text, or as wiki markup from a start date on.
 */
public class CommitMessageSyntaxSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private SyntaxType syntaxType;
    private Date startDate;

    protected CommitMessageSyntaxSettings() {
    }

    public CommitMessageSyntaxSettings(SyntaxType syntaxType, Date startDate) {
        this.syntaxType = syntaxType;
        this.startDate = startDate;
    }

    public SyntaxType getSyntaxType() {
        return syntaxType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public enum SyntaxType implements com.google.gwt.user.client.rpc.IsSerializable {
        PLAIN, WIKI
    }
}
