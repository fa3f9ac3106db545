/*
 * Moves a user's last-selected-branch preference from a browser cookie into per-user,
 * per-repository stored properties, and saves a new selection sent in the "lsbr" request
 * parameter. handleLastSelectedBranch is the entry point: it resolves the effective user, upgrades
 * any cookie preference, clears the cookie preferences when that upgrade reports true, and then
 * saves the request value. Every save uses the property key "branchSelector.lastSelected".
 */
package com.atlassian.fisheye.branch;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.properties.UserRepositoryPropertyManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.web.BranchSelectorPref;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.PreferenceManager;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Simple class to handle the lsbr upgrade
 */

@Component
public class BranchPreferenceHandler
{
    private TxTemplate txTemplate;

    private UserRepositoryPropertyManager userRepositoryPropertyManager;

    private EffectiveUserProvider userProvider;


    @Autowired
    public BranchPreferenceHandler(final TxTemplate txTemplate,
                                   final UserRepositoryPropertyManager userRepositoryPropertyManager,
                                   EffectiveUserProvider effectiveUserProvider)
    {
        this.txTemplate = txTemplate;
        this.userRepositoryPropertyManager = userRepositoryPropertyManager;
        this.userProvider = effectiveUserProvider;
    }

    /**
     * Upgrade last selected branch preference from cookie to database
     *
     * @param user       FishEye user
     * @param branchPref preference to upgrade
     * @return true if there is no user or if the preference was upgraded, false if the preference was not present
     */
    public boolean upgradeLastSelectedBranchPref(final User user, final BranchSelectorPref branchPref)
    {
        try
        {
            // With no user there is nothing to save, but returning true still lets the caller
            // clear the cookie preferences.
            if (user == null)
                return true;
            if (branchPref != null && !branchPref.getRepositories().isEmpty())
            {
                // All repositories are saved inside one transaction callback; the callback's null
                // result is ignored.
                txTemplate.execute(new TxCallback<Boolean>()
                {
                    @Override
                    public Boolean doInTransaction(final TransactionStatus status)
                    {
                        // A JSONException skips only that repository and is logged; the others
                        // are still saved.
                        for (String repoName : branchPref.getRepositories())
                        {
                            try
                            {
                                JSONObject json = branchPref.getSelectedBranchObjectForRepository(repoName);
                                userRepositoryPropertyManager.saveProperty(user, repoName, "branchSelector.lastSelected", json.toString());
                            } catch (JSONException e)
                            {
                                Logs.APP_LOG.error("Couldnt upgrade user preferences for user: " + user.getUsername(), e);
                            }
                        }
                        return null;
                    }
                });

                return true;

            } else
                return false;
        } catch (JSONException e)
        {
            // The user cannot be null here, because a null user returns before anything that can
            // throw.
            Logs.APP_LOG.error("Couldnt upgrade user preferences for user: " + user.getUsername(), e);
            return false;

        }
    }

    public void addLastSelectedBranchPref(User user, String repName, String lsbr)
    {
        if (user != null && lsbr != null)
        {
            try
            {
                // lsbr must be a JSON object keyed by repository name: for example {"repoA":
                // {...}} with repName "repoA" saves the inner object's text. If the key is absent,
                // org.json's get throws JSONException, which is logged, and nothing is saved.
                JSONObject json = new JSONObject(lsbr);
                JSONObject jsonForRepo = (JSONObject) json.get(repName);
                userRepositoryPropertyManager.saveProperty(user, repName, "branchSelector.lastSelected", jsonForRepo.toString());
            } catch (JSONException e)
            {
                Logs.APP_LOG.error("Couldnt save branch preferences for user " + user.getUsername(), e);
            }
        }
    }

    public void handleLastSelectedBranch(CookiePreferences preferences, HttpServletRequest request, String repository)
    {
        // The user may be null; both helper methods below handle a null user.
        User user = userProvider.getEffectiveUser();
        if (preferences != null)
        {
            BranchSelectorPref branchPref = preferences.getLastBranchPref();

            // Cookie preferences are cleared only when the upgrade reports true, so a missing or
            // empty branch preference leaves the cookies untouched.
            if (upgradeLastSelectedBranchPref(user, branchPref))
            {
                PreferenceManager.clearBranchSelectorPrefs(user, CrucibleFilter.getRequest(), CrucibleFilter.getResponse(), preferences);

            }
        }

        // Runs whether or not cookie preferences were present; a missing lsbr parameter yields
        // null, and then nothing is saved.
        addLastSelectedBranchPref(user, repository, request.getParameter("lsbr"));
    }

}
