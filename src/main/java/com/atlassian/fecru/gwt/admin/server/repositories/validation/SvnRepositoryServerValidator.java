/*
 * Acts on Subversion details only. A non-blank URL must parse as a URI with a scheme, the advanced
 * charset must be known, and each custom trunk, branch and tag rule's regex must compile. Rule
 * errors go on indexed fields such as "advancedOptions.branchRules[1].regex".
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * A Subversion URL must parse, with a scheme; the charset must be known and the symbolic rules
 * must compile.
 */
public class SvnRepositoryServerValidator implements Validator<RepositoryDetails> {
    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (!(details instanceof SvnRepositoryDetails)) {
            return;
        }
        SvnRepositoryDetails svn = (SvnRepositoryDetails) details;
        if (svn.getUrl() != null && svn.getUrl().trim().length() > 0) {
            try {
                // The URL is trimmed before parsing so surrounding spaces do not fail it. A
                // relative value such as "repo/trunk" parses but has no scheme, so it is rejected.
                if (new URI(svn.getUrl().trim()).getScheme() == null) {
                    messages.addError("url", "The URL must start with a scheme such as http:, https:, svn: or file:");
                }
            } catch (URISyntaxException e) {
                // The URISyntaxException message includes the reason and the offending input.
                messages.addError("url", "Invalid URL: " + e.getMessage());
            }
        }
        SvnRepositoryDetails.AdvancedOptions advanced = svn.getAdvancedOptions();
        // The advanced options and the custom rules may each be absent, so each level is tested
        // before use.
        if (advanced != null) {
            ServerValidationUtils.validateCharset(advanced.getCharset(), "advancedOptions.charset", messages);
            if (advanced.getCustomSymbolicRules() != null) {
                // The three rule lists must themselves be non-null, because validateRules iterates
                // without a check.
                validateRules(advanced.getCustomSymbolicRules().getTrunkRules(), "trunk", messages);
                validateRules(advanced.getCustomSymbolicRules().getBranchRules(), "branch", messages);
                validateRules(advanced.getCustomSymbolicRules().getTagRules(), "tag", messages);
            }
        }
    }

    /**
     * The kind forms the field name, so "tag" gives "advancedOptions.tagRules[i].regex". Rules
     * with a null regex are skipped.
     */
    private void validateRules(List<SymbolicRule> rules, String kind, ValidationMessages messages) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getRegex() != null) {
                ServerValidationUtils.validateRegex(rules.get(i).getRegex(), "advancedOptions." + kind + "Rules[" + i + "].regex", messages);
            }
        }
    }
}
