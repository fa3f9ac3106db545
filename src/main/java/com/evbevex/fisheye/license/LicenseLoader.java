package com.evbevex.fisheye.license;

import com.atlassian.extras.common.LicenseException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.logging.Logs;

/**
 * Reads the licence keys of the configuration and checks that they license this server.
 */
public class LicenseLoader {

    private final ConfigDocument.Config config;

    public LicenseLoader(ConfigDocument.Config config) {
        this.config = config;
    }

    /**
     * @throws LicenseException when no product is licensed, a licence has been terminated or a
     *                          licence does not cover this build
     */
    public LicenseInfo loadAndValidate() {
        LicenseType keys = config.getLicense();
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(
                keys != null && keys.isSetFisheye() ? keys.getFisheye() : null,
                keys != null && keys.isSetCrucible() ? keys.getCrucible() : null);
        if (!holder.hasFishEye() && !holder.hasCrucible()) {
            throw new LicenseException("No valid license found.");
        }
        if (holder.isFishEyeGracePeriodExpired() || holder.isCrucibleGracePeriodExpired()) {
            throw new LicenseException("Your license has been terminated.");
        }
        if (holder.hasFishEye() && !holder.isFishEyeValidForCurrentBuild()) {
            throw new LicenseException(LicenseUtils.getInvalidBuildMessage(holder.getFishEyeLicense()));
        }
        if (holder.hasCrucible() && !holder.isCrucibleValidForCurrentBuild()) {
            throw new LicenseException(LicenseUtils.getInvalidBuildMessage(holder.getCrucibleLicense()));
        }
        return new LicenseInfo(holder);
    }

    /**
     * The licences of the keys now in the configuration; the current ones when those keys do not
     * license this server.
     */
    public LicenseInfo updateLicensesFromXml(LicenseInfo current) {
        try {
            return loadAndValidate();
        } catch (LicenseException e) {
            Logs.APP_LOG.warn("Keeping the current licenses: " + e.getMessage());
            return current;
        }
    }
}
