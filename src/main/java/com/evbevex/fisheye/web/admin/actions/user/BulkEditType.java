package com.evbevex.fisheye.web.admin.actions.user;

/**
 * The changes the user list can apply to several selected users at once.
 */
public enum BulkEditType {
    DELETE(false),
    ENABLE_CRUCIBLE(true),
    DISABLE_CRUCIBLE(true);

    private final boolean requiresCrucibleLicense;

    BulkEditType(boolean requiresCrucibleLicense) {
        this.requiresCrucibleLicense = requiresCrucibleLicense;
    }

    /**
     * @return true if the change only makes sense with a Crucible licence, so FishEye-only
     * installations hide it
     */
    public boolean getRequiresCrucibleLicense() {
        return requiresCrucibleLicense;
    }
}
