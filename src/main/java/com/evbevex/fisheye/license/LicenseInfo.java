/*
 * Combines a FishEye license and an optional Crucible license into the values that views display:
 * product names, descriptions, expiry dates, owner text, hassle flags and repository limits. Both
 * licenses are read from a LicenseHolder at construction. Where both carry a date, the earlier one
 * wins, and Long.MAX_VALUE stands for "no date" until the end of the calculation. Per-license
 * rules such as footer visibility, hassling, the latest allowed build and integer properties are
 * delegated to LicenseUtils. Most methods treat the FishEye license as present and the Crucible
 * license as possibly null.
 */
package com.evbevex.fisheye.license;

import com.atlassian.extras.api.ProductLicense;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class LicenseInfo {

    /**
     * Returned by getMaxCommitters when the license has no committer count, since the default
     * passed to LicenseUtils.getIntProperty is the same -1.
     */
    public static final int UNRESTRICTED_COMMITTERS = -1;
    public static final int UNRESTRICTED_REPOS = -1;

    private final ProductLicense feLicense;
    private final ProductLicense cruLicense;
    private final LicenseHolder licenseHolder;


    /**
     * Reads both licenses into final fields once, while isFishEye, isCrucible and isCrucibleOnly
     * ask the holder again on every call.
     */
    public LicenseInfo(LicenseHolder licenseHolder) {
        this.licenseHolder = licenseHolder;
        this.feLicense = licenseHolder.getFishEyeLicense();
        this.cruLicense = licenseHolder.getCrucibleLicense();
    }

    public String getProductName() {
        StringBuilder builder = new StringBuilder();
        if (isFishEye()) {
            builder.append(feLicense.getProduct().getName());
        }
        // The separator is added only when both products are licensed, so a single product yields
        // just its own name.
        if (isFishEye() && isCrucible()) {
            builder.append(", ");
        }
        if (isCrucible()) {
            builder.append(cruLicense.getProduct().getName());
        }
        return builder.toString();
    }


    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        // Blank descriptions are skipped, and the comma is added only when a non-blank Crucible
        // description follows, so no dangling separator appears.
        if (isFishEye() && !StringUtils.isBlank(feLicense.getDescription())) {
            builder.append(feLicense.getDescription());
            if (isCrucible() && !StringUtils.isBlank(cruLicense.getDescription())) {
                builder.append(", ");
            }
        }
        if (isCrucible() && !StringUtils.isBlank(cruLicense.getDescription())) {
            builder.append(cruLicense.getDescription());
        }
        return builder.toString();
    }

    public boolean isJspSourceEdition() {
        // The edition counts as JSP source when content/index.jsp under the app home is a regular
        // file longer than one byte.
        File indexJsp = new File(AppConfig.getAppHome(), "content/index.jsp");
        return indexJsp.isFile() && indexJsp.length() > 1;
    }

    public ProductLicense getFisheyeLicense() {
        return feLicense;
    }

    public ProductLicense getCrucibleLicense() {
        return cruLicense;
    }

    public boolean isGracePeriodExpired() {
        // Crucible state counts only when a Crucible license exists, and either license lapsing
        // makes the whole result true.
        return feLicense.isGracePeriodExpired() || (cruLicense != null && cruLicense.isGracePeriodExpired());
    }

    public boolean isTerminated() {
        return isGracePeriodExpired();
    }

    public boolean isExpired() {
        return feLicense.isExpired() || (cruLicense != null && cruLicense.isExpired());
    }

    public boolean isMaintenanceExpired() {
        return feLicense.isMaintenanceExpired() || (cruLicense != null && cruLicense.isMaintenanceExpired());
    }

    public boolean expires() {
        return feLicense.getExpiryDate() != null || cruLicense != null && cruLicense.getExpiryDate() != null;
    }

    public boolean getExpires() {
        return expires();
    }

    public long getSoftExpiry() {
        // Math.min keeps the earlier date: FishEye at 1000 and Crucible at 500 gives 500, and if
        // neither license has an expiry the untouched sentinel is turned into 0.
        long val = Long.MAX_VALUE;
        if (feLicense.getExpiryDate() != null) val = feLicense.getExpiryDate().getTime();
        if (cruLicense != null && cruLicense.getExpiryDate() != null)
            val = Math.min(val, cruLicense.getExpiryDate().getTime());
        return val == Long.MAX_VALUE ? 0 : val;
    }

    public boolean getShowExpiryMessage() {
        // True within 30 days (30 × 86,400,000 ms) of the earliest maintenance expiry, and also
        // after it has passed, because the remaining millis are then negative.
        return getMillisUntilMaintExpiry() <= MAX_DAYS_BEFORE_RENEWAL_MESSAGE * MILLIS_IN_A_DAY;
    }

    public String getExpiryMessage() {
        String message;
        if (isMaintenanceExpired()) {
            message = "Your maintenance has expired.";
        } else {
            // Partial days are rounded up, so 1.2 days remaining reads as 2 days.
            int days = (int) Math.ceil(getMillisUntilMaintExpiry() / (double) MILLIS_IN_A_DAY);
            message = "You have " + days + " " + ExpressionUtil.pluralise("day", "days", days) + " before your maintenance expires.";
        }
        return message;
    }

    public long getMillisUntilMaintExpiry() {
        // With no maintenance date on either license, the result is Long.MAX_VALUE minus the
        // current time, a very large positive value rather than 0, so getShowExpiryMessage stays
        // false.
        long expiry = Long.MAX_VALUE;

        if(feLicense.getMaintenanceExpiryDate() != null) {
            expiry = feLicense.getMaintenanceExpiryDate().getTime();
        }
        if(cruLicense!=null && cruLicense.getMaintenanceExpiryDate() != null) {
            expiry = Math.min(expiry, cruLicense.getMaintenanceExpiryDate().getTime());
        }

        return expiry-System.currentTimeMillis();
    }

    public long getHardExpiry() {
        long val = Long.MAX_VALUE;
        // Uses the same earliest-date rule and 0-for-none result as getSoftExpiry, but over grace
        // period end dates.
        if (feLicense.getGracePeriodEndDate() != null) val = feLicense.getGracePeriodEndDate().getTime();
        if (cruLicense != null && cruLicense.getGracePeriodEndDate() != null)
            val = Math.min(val, cruLicense.getGracePeriodEndDate().getTime());
        return val == Long.MAX_VALUE ? 0 : val;
    }

    public Date getSoftExpiryValue() {
        // A soft expiry of 0 becomes the epoch date here, not null.
        return new Date(getSoftExpiry());
    }

    public Date getHardExpiryValue() {
        return new Date(getHardExpiry());
    }

    public String getOwnerStatement() {
        // Whenever a Crucible license is present, its description and organisation are used
        // instead of FishEye's.
        ProductLicense license = cruLicense != null ? cruLicense : feLicense;
        StringBuilder sb = new StringBuilder();
        String description = license.getDescription();
        if (!StringUtils.isBlank(description)) {
            sb.append(description).append(" ");
        }
        sb.append("License registered to ").append(license.getOrganisation().getName()).append(".");
        return sb.toString();
    }

    public String getOwner() {
        if (cruLicense != null) {
            return cruLicense.getOrganisation().getName();
        } else {
            return feLicense.getOrganisation().getName() + ".";
        }
    }

    public boolean getShowOwnerInFooter() {
        return LicenseUtils.isShowOwnerInFooter(feLicense) || (cruLicense != null && LicenseUtils.isShowOwnerInFooter(cruLicense));
    }

    private Long getLatestBuildAllowed() {
        Long feBuildAllowed = LicenseUtils.getLatestBuildAllowed(feLicense);
        // Null means that license sets no build limit. When both set one, the earlier time is
        // returned.
        Long cruBuildAllowed =  (cruLicense == null) ? null : LicenseUtils.getLatestBuildAllowed(cruLicense);
        if (feBuildAllowed == null) return cruBuildAllowed;
        if (cruBuildAllowed == null) return feBuildAllowed;
        // neither are null, so return the smallest.
        return Math.min(feBuildAllowed, cruBuildAllowed);
    }

    public Date getLatestBuildAllowedValue() {
        Long latestBuild = getLatestBuildAllowed();
        return latestBuild == null ? null : new Date(latestBuild);
    }

    public boolean getShouldHassle() {
        return isFishEyeShouldHassle() || isCrucibleShouldHassle();
    }

    public boolean isFishEyeShouldHassle() {
        return feLicense != null && LicenseUtils.isShouldHassle(feLicense);
    }

    public boolean isCrucibleShouldHassle() {
        return cruLicense != null && LicenseUtils.isShouldHassle(cruLicense);
    }

    public boolean isFishEye() {
        return licenseHolder.hasFishEye();
    }

    public boolean isCrucible() {
        return licenseHolder.hasCrucible();
    }

    public boolean isCrucibleOnly() {
        return licenseHolder.isCrucibleOnly();
    }

    public boolean isFishEyeOnly() {
        // Derived from hasFishEye and isCrucible here, whereas isCrucibleOnly asks the holder
        // directly.
        return licenseHolder.hasFishEye() && !isCrucible();
    }


    public int getMaxCommitters() {
        // Returns -1, equal to UNRESTRICTED_COMMITTERS, when the property is absent or is not an
        // integer.
        return LicenseUtils.getIntProperty(feLicense, "fisheye.NumberOfCommitters", -1);
    }

    public int getMaxRepositories() {
        // Returns -1, equal to UNRESTRICTED_REPOS, when the property is absent or is not an
        // integer.
        return LicenseUtils.getIntProperty(feLicense, "fisheye.NumberOfRepositories", -1);
    }


    /**
     * If all products are in evaluation or trial mode it's deemed that the all license is an evaluation.
     * If none are in evaluation it's deemed to not be an evaluation.
     *
     * @return if all products are in evaluation or trial mode or false if not
     */
    public boolean isAllProductsInEval() {
        if (isCrucibleOnly()) {
            return getCrucibleLicense().isEvaluation();
        } else if (isFishEyeOnly()) {
            return getFisheyeLicense().isEvaluation();

        } else {
            // The combined case calls isEvaluation on both licenses, so both must be present for
            // it.
            return getFisheyeLicense().isEvaluation() &&
                    getCrucibleLicense().isEvaluation();
        }
    }

    private static final int MAX_DAYS_BEFORE_RENEWAL_MESSAGE = 30;

    /**
     * Equals 86,400,000, which the int multiplication holds before it is widened to long.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;

}
