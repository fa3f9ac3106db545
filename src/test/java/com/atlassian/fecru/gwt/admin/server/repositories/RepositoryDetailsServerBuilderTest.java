/*
 * Checks the server-side builder that turns SVN repository details from the admin forms into
 * stored SvnRepositoryData and back again. It also checks the chain of client validators run on
 * such details. One test round-trips a filled-in details object and checks the mapped fields. The
 * other feeds a bad name and an empty URL through both validators, then a valid pair, to show
 * which field carries each error.
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.server.ServerFieldValidationConstants;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.SvnSymbolicRules;
import com.atlassian.fecru.gwt.admin.shared.repositories.SymbolicRule;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.FieldValidationConstants;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.RepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.SvnRepositoryClientValidator;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidatorChain;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.spi.admin.data.SvnRepositoryData;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The repository admin UI's forms are converted to the stored settings and back, and
 * checked before they are saved.
 */
public class RepositoryDetailsServerBuilderTest {
    @Test
    public void svnDetailsSurviveTheRoundTrip() {
        // One trunk rule maps the path "trunk" to the logical name MAIN; the branch and tag rule
        // lists are empty.
        SvnSymbolicRules rules = new SvnSymbolicRules(Arrays.asList(new SymbolicRule("trunk", "MAIN", "trunk")),
                Collections.<SymbolicRule>emptyList(), Collections.<SymbolicRule>emptyList());
        SvnRepositoryDetails details = new SvnRepositoryDetails("svnrepo", "desc", "http://127.0.0.1/svn", "project", "u", "p",
                new SvnRepositoryDetails.AdvancedOptions(true, 100, "1 hour", 2.5f, "UTF-8", null, 5L, true, false, false, rules));

        SvnRepositoryData data = new SvnRepositoryDetailsServerBuilder().toServerType(details);
        // An initial-import flag of true is stored as ImportMode.NO_TAGS.
        assertEquals(ImportMode.NO_TAGS, data.getInitialImport());
        assertEquals("MAIN", data.getTrunks().get(0).getName());

        SvnRepositoryDetails back = new SvnRepositoryDetailsServerBuilder().toClientType(data);
        // NO_TAGS comes back as true, so the flag survives the trip both ways.
        assertTrue(back.getAdvancedOptions().getInitialImport());
        assertEquals("UTF-8", back.getAdvancedOptions().getCharset());
        assertEquals("trunk", back.getAdvancedOptions().getCustomSymbolicRules().getTrunkRules().get(0).getLogical());
    }

    @Test
    public void validatorsReportEachBadField() {
        FieldValidationConstants constants = ServerFieldValidationConstants.newInstance();
        // Both validators run over the same details, and the errors for each field are looked up
        // by the field's key on the one result.
        Validator<RepositoryDetails>[] validators = new Validator[] {new RepositoryClientValidator(constants),
                new SvnRepositoryClientValidator(constants)};
        ValidationMessages messages = ValidatorChain.validate(
                new SvnRepositoryDetails("../etc", null, "", null, null, null, null), validators);
        assertTrue(messages.hasErrors("name"));
        assertTrue(messages.hasErrors("url"));
        // With a plain name and an svn URL the name field has no error, so the earlier error came
        // from the name's value.
        assertFalse(ValidatorChain.validate(new SvnRepositoryDetails("ok-repo", null, "svn://127.0.0.1/r", null, null, null, null),
                validators).hasErrors("name"));
    }
}
