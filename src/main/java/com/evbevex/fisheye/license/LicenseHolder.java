package com.evbevex.fisheye.license;

import com.atlassian.extras.api.ProductLicense;

/**
 * The FishEye and Crucible licence keys of the configuration and the licences they decode to.
 * A product whose key is missing, empty or "Disabled" is switched off. A FishEye key of
 * "Evaluation" stands for the Crucible licence when that is an evaluation.
 * <p>
 * Keys are decoded by the vendor's licence library. Its stand-in in this build decodes no key,
 * so every key given here counts as undecodable and no product is licensed.
 */
public class LicenseHolder {

    private static final String DISABLED = "Disabled";
    private static final String EVALUATION = "Evaluation";

    private final String feKey;
    private final String cruKey;
    private final ProductLicense feLicense;
    private final ProductLicense cruLicense;

    private LicenseHolder(String feKey, String cruKey) {
        this.feKey = feKey;
        this.cruKey = cruKey;
        this.cruLicense = decode(cruKey);
        this.feLicense = EVALUATION.equals(feKey) && cruLicense != null && cruLicense.isEvaluation() ? cruLicense : decode(feKey);
    }

    public static LicenseHolder makeFishEyeCrucibleLicense(String feLicense, String cruLicense) {
        return new LicenseHolder(feLicense, cruLicense);
    }

    /**
     * @return the licence the key stands for, or null when it cannot be read
     */
    private static ProductLicense decode(String key) {
        // The licence library's stand-in reads no key.
        return null;
    }

    private static boolean isDisabled(String key) {
        return key == null || key.trim().length() == 0 || DISABLED.equals(key.trim());
    }

    public ProductLicense getFishEyeLicense() {
        return feLicense;
    }

    public ProductLicense getCrucibleLicense() {
        return cruLicense;
    }

    public boolean hasFishEye() {
        return !isFishEyeDisabled() && feLicense != null;
    }

    public boolean hasCrucible() {
        return !isCrucibleDisabled() && cruLicense != null;
    }

    public boolean isCrucibleOnly() {
        return hasCrucible() && !hasFishEye();
    }

    public boolean isFishEyeDisabled() {
        return isDisabled(feKey);
    }

    public boolean isCrucibleDisabled() {
        return isDisabled(cruKey);
    }

    public boolean canDecodeFishEye() {
        return feLicense != null;
    }

    public boolean canDecodeCrucible() {
        return cruLicense != null;
    }

    public boolean isFishEyeGracePeriodExpired() {
        return feLicense != null && feLicense.isGracePeriodExpired();
    }

    public boolean isCrucibleGracePeriodExpired() {
        return cruLicense != null && cruLicense.isGracePeriodExpired();
    }

    public boolean isFishEyeValidForCurrentBuild() {
        return feLicense != null && LicenseUtils.isValidForCurrentBuild(feLicense);
    }

    public boolean isCrucibleValidForCurrentBuild() {
        return cruLicense != null && LicenseUtils.isValidForCurrentBuild(cruLicense);
    }
}
