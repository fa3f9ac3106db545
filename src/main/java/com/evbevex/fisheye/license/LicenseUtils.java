package com.evbevex.fisheye.license;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.ProductLicense;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Some static utils for license management
 *
 */

public class LicenseUtils {

    /**
     * This is the one week grace period allowed on the last
     * build allowed by a certain license
     */
    public static final long WEEK_MILLIS = 24 * 60 * 60 * 1000 * 7;

    /**
     * True iff this license should allow running this build
     *
     * @param license to check
     * @return true iff this license should allow running this build
     */
    public static boolean isValidForCurrentBuild(ProductLicense license) {
        // With no build limit the build is always valid. Otherwise a build dated up to one week
        // after maintenance expiry still passes: expiry D allows builds through D + 604,800,000
        // ms.
        boolean isValid = true;
        Long latestBuildAllowed = getLatestBuildAllowed(license);
        if (latestBuildAllowed != null) {
            long buildDate = getOurBuildDate();
            if (buildDate > latestBuildAllowed + WEEK_MILLIS) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Get the build date
     *
     * @return the build date
     * @throws LicenseException if there was a problem determining
     */
    public static long getOurBuildDate() throws com.atlassian.extras.common.LicenseException {
        // Locale.US keeps parsing independent of the default locale. The result is midnight in the
        // JVM's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return df.parse("2014-08-06").getTime();
        } catch (ParseException e) {
            throw new com.atlassian.extras.common.LicenseException("Error parsing internal license date");
        }
    }

    /**
     * Gets the latest build allow where the millis are expired millis
     *
     * @param license to check
     * @return the latest build allowed
     * @throws LicenseException if there was a problem determining
     */
    public static Long getLatestBuildAllowed(ProductLicense license) throws com.atlassian.extras.common.LicenseException {
        // A maintenance date at or before the epoch is taken as "no limit" and yields null.
        if(license.getMaintenanceExpiryDate().getTime() > 0) {
            return license.getMaintenanceExpiryDate().getTime();
        }
        else {
            return null;
        }
    }


    public static String getInvalidBuildMessage(ProductLicense license) {
        return new StringBuilder("Upgrades for your ").append(license.getProduct().getName())
                .append(" license ended ")
                .append(DateHelper.toGmtString(new Date(getLatestBuildAllowed(license))))
                .append(", and this version was built ")
                .append("2014-08-06")
                .toString();
    }

    /**
     * Whether the license should have its owner/description shown in the footer
     *
     * @return true if the owner should be shown in the footer.
     */
    public static boolean isShowOwnerInFooter(ProductLicense license) {
        // Any one of these conditions is enough: a license with an expiry date, a community or
        // open source license, or an evaluation.
        return license.getExpiryDate() != null || license.getLicenseType() == LicenseType.COMMUNITY ||
                license.getLicenseType() == LicenseType.OPEN_SOURCE || license.isEvaluation();
    }

    /**
     * Whether the user should be 'hassled' to enter a new license. A 'hassle'
     * is a haunting message that pops up in the footer, or onclick.
     *
     * @param license the license to test
     * @return whether the user should be 'hassled' to enter a new license.
     */
    public static boolean isShouldHassle(ProductLicense license) {
        // Licenses without an expiry date are never hassled. Expired ones always are.
        if (license.getExpiryDate() == null) return false;
        if (license.isExpired()) return true;
        // if expires and not expired, but started more than two weeks ago, then hassle
        long grace = 2 * 604800000L;
        long now = System.currentTimeMillis();
        return (license.getPurchaseDate().getTime() + grace < now);
    }


    /**
     * Gets a custom property int from the license
     *
     * @param propName to get
     * @param defaultValue to return if the property wasn't set or was malformed
     * @return the int property
     */
    public static int getIntProperty(ProductLicense license, String propName, int defaultValue) {
        String valueString = license.getProperty(propName);
        int value = defaultValue;
        if(valueString != null) {
            try {
                // Surrounding whitespace or a value outside the int range throws here, and
                // defaultValue is kept. The warning does not include the bad value.
                value = Integer.valueOf(valueString);
            }
            catch (NumberFormatException e) {
                Logs.APP_LOG.warn("License Error - malformed property");
            }
        }
        return value;
    }

}
