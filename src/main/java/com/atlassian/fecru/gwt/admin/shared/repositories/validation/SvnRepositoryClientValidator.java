/*
 * Checks Subversion details: a non-blank URL every time, and only when an AdvancedOptions block is
 * present, the block size, start revision, throttle and every custom symbolic rule. Rule errors
 * are keyed by rule kind and list index, so each one names a single rule.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

import java.util.List;

/**
 * Checks the settings of a Subversion repository; other kinds pass.
 */
public class SvnRepositoryClientValidator extends RepositoryClientValidator {
    public SvnRepositoryClientValidator(FieldValidationConstants constants) {
        super(constants);
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (!(details instanceof SvnRepositoryDetails)) {
            return;
        }
        SvnRepositoryDetails svn = (SvnRepositoryDetails) details;
        required(svn.getUrl(), "url", "You must enter the Subversion URL", messages);
        SvnRepositoryDetails.AdvancedOptions advanced = svn.getAdvancedOptions();
        if (advanced != null) {
            atLeast(advanced.getBlockSize(), 1, "advancedOptions.blockSize", messages);
            atLeast(advanced.getStartRevision(), 0, "advancedOptions.startRevision", messages);
            // Throttle is a Float, so any value not above 0, such as 0.0 or -1.5, fails, while
            // 0.01 passes.
            if (advanced.getThrottle() != null && advanced.getThrottle() <= 0) {
                messages.addError("advancedOptions.throttle", "The value must be greater than 0");
            }
            // Custom rules are checked whenever present, even when useBuiltinSymbolicRules is set.
            if (advanced.getCustomSymbolicRules() != null) {
                validateRules(advanced.getCustomSymbolicRules().getTrunkRules(), "trunk", messages);
                validateRules(advanced.getCustomSymbolicRules().getBranchRules(), "branch", messages);
                validateRules(advanced.getCustomSymbolicRules().getTagRules(), "tag", messages);
            }
        }
    }

    /**
     * Builds keys such as "advancedOptions.branchRules[2].regex" for a third branch rule that has
     * no regex; the index is the position in the list, counted from 0.
     */
    private void validateRules(List<SymbolicRule> rules, String kind, ValidationMessages messages) {
        for (int i = 0; i < rules.size(); i++) {
            required(rules.get(i).getRegex(), "advancedOptions." + kind + "Rules[" + i + "].regex", "You must enter a regular expression", messages);
        }
    }
}
