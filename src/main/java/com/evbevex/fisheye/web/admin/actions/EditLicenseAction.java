/*
 * Edits the FishEye and Crucible license keys. The constructor preloads both keys from the stored
 * config, and the setters trim submitted values. validate builds a LicenseHolder from the two
 * strings and checks each product on its own. execute writes any changed keys into the config,
 * saves it, reloads the licenses and notifies the user manager. doDefault also works out
 * cruEvalOnly, which decides which form panel the page shows.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.license.LicenseUtils;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

public class EditLicenseAction extends ActionSupport {

    @Resource
    private UserManager userManager;

    /**
     * These field keys match the feLicense and cruLicense properties set through setFeLicense and
     * setCruLicense, so errors appear next to the right inputs.
     */
    public static final String CRU_FIELD = "cruLicense";
    public static final String FE_FIELD = "feLicense";

    private String feLicenseString;
    private String cruLicenseString;

    /**
     * When true, execute saves and reloads licenses even if neither key changed.
     */
    private boolean validCruLicense = false;
    /**
     * Set only by doDefault, so it is false on submits handled by validate and execute.
     */
    private boolean cruEvalOnly = false;

    public EditLicenseAction() {
        // populate the form fields with the currently configured licenses
        RootConfig rootConfig = AppConfig.getsConfig();

        LicenseType licenseType = rootConfig.getConfig().getLicense();

        // A key that is not set in the config leaves its string null, which LicenseHolder receives
        // as is.
        if (licenseType.isSetFisheye())
            feLicenseString = licenseType.getFisheye();

        if (licenseType.isSetCrucible()) {
            cruLicenseString = licenseType.getCrucible();
        }
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(feLicenseString, cruLicenseString);
        ProductLicense crucibleLicense = holder.getCrucibleLicense();
        // The test below gives true only when both licenses decoded, both have expiry dates, and
        // the FishEye string is null or whitespace only; for example, any non-blank FishEye key
        // gives false.
        ProductLicense fisheyeLicense = holder.getFishEyeLicense();

        // If the crucible license is an eval, and there's a fisheye license that isn't going
        // to be overwritten with an empty string from a form input box, and the fisheye lic is eval.
        // Then the cru eval panel gets shown and hidden fields with the fisheye eval get populated.
        cruEvalOnly = (crucibleLicense != null && crucibleLicense.getExpiryDate() != null &&
                fisheyeLicense != null && fisheyeLicense.getExpiryDate() != null &&
                (feLicenseString == null || StringUtil.nullOrEmpty(feLicenseString.trim())));

        return super.doDefault();
    }

    public boolean isCruEvalOnly() {
        return cruEvalOnly;
    }

    public String getFeLicense() {
        return feLicenseString;
    }

    public void setFeLicense(String feLicense) {
        // Keys are trimmed so that pasted keys with surrounding whitespace or newlines compare
        // equal to the stored value in execute.
        if (feLicense == null)
            feLicenseString = null;
        else
            feLicenseString = feLicense.trim();
    }

    public String getCruLicense() {
        return cruLicenseString;
    }

    public void setCruLicense(String cruLicense) {
        if (cruLicense == null)
            cruLicenseString = null;
        else
            cruLicenseString = cruLicense.trim();
    }

    public void validate() {
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(feLicenseString, cruLicenseString);

        // no licenses
        if (holder.isFishEyeDisabled() && holder.isCrucibleDisabled()) {
            // The early return gives one action error and skips the checks for each product.
            addActionError("You must enter at least one license.");
            return;
        }

        // The checks run in order and only the first failure is reported for this product: a
        // missing or undecodable key, then an expired grace period, then a key not valid for this
        // build.
        if (holder.isFishEyeDisabled()) {
            // A disabled product's string is replaced with the literal "Disabled", which execute
            // then writes to the config.
            feLicenseString = "Disabled";
        } else if (!holder.hasFishEye()
                || !holder.canDecodeFishEye()) {
            addFieldError(FE_FIELD, "The FishEye license key you have entered is invalid.");
        } else if (holder.isFishEyeGracePeriodExpired()) {
            addFieldError(FE_FIELD, terminatedLicenseMessage(holder.getFishEyeLicense().getGracePeriodEndDate()));
        } else if (!holder.isFishEyeValidForCurrentBuild()) {
            // The license key is valid, but not for this build.
            addFieldError(FE_FIELD, LicenseUtils.getInvalidBuildMessage(holder.getFishEyeLicense()));
        }

        // Crucible is checked separately from FishEye, so both fields can carry errors in the same
        // submit.
        if (holder.isCrucibleDisabled()) {
            cruLicenseString = "Disabled";
        } else if (!holder.hasCrucible()
                || !holder.canDecodeCrucible()) {
            addFieldError("cruLicense", "The Crucible license key you have entered is invalid.");
        } else if (holder.isCrucibleGracePeriodExpired()) {
            addFieldError("cruLicense", terminatedLicenseMessage(holder.getCrucibleLicense().getGracePeriodEndDate()));
        } else if (!holder.isCrucibleValidForCurrentBuild()) {
            // The license key is valid, but not for this build.
            addFieldError("cruLicense", LicenseUtils.getInvalidBuildMessage(holder.getCrucibleLicense()));
        }
    }

    public String execute() throws Exception {
        RootConfig rootConfig = AppConfig.getsConfig();
        LicenseType licenses = rootConfig.getConfig().getLicense();

        boolean licensesUpdated = false;
        // A key counts as changed when it is not set in the config or differs from the submitted
        // string; licensesUpdated records whether a save is needed.
        if (!licenses.isSetFisheye() || !licenses.getFisheye().equals(feLicenseString)) {
            licenses.setFisheye(feLicenseString);
            licensesUpdated = true;
        }
        if (!licenses.isSetCrucible() || !licenses.getCrucible().equals(cruLicenseString)) {
            licenses.setCrucible(cruLicenseString);
            licensesUpdated = true;
        }

        // The order is: save the config, reload licenses from it, then notify the user manager. A
        // LicenseException from these calls gives an action error and INPUT, after the save has
        // already run.
        if (licensesUpdated || validCruLicense) {
            try {
                rootConfig.saveConfig();
                rootConfig.refreshLicenses();
                userManager.notifyLicenseUpdate();
            } catch (LicenseException e) {
                Logs.APP_LOG.warn("Failed to reload licenses: " + e.getMessage());
                addActionError("There was a problem updating your licenses. See log for details.");
                return INPUT;
            }
        }
        return SUCCESS;
    }

    /**
     * Date.getTime() passes a long, which DateFormat.format(Object) accepts as a Number. The
     * output is the full month name, a two-digit day and a four-digit year.
     */
    private String terminatedLicenseMessage(Date expiredDate) {
        return "The license key you have entered terminated on " +
                new SimpleDateFormat("MMMM dd, yyyy").format(expiredDate.getTime()) +
                ". Please enter a current license key.";
    }
}
