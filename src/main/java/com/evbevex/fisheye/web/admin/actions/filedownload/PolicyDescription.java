/*
 * Pairs each download policy constant of DownloadPolicyProvider with the title and description
 * shown on the server settings page; forName maps a stored policy name back to its entry.
 */
package com.evbevex.fisheye.web.admin.actions.filedownload;

import com.evbevex.fisheye.web.mime.DownloadPolicyProvider;

/**
 * The download policies as the server settings page describes them.
 */
public enum PolicyDescription {
    SECURE(DownloadPolicyProvider.SECURE, "Secure", "Every raw file is downloaded as an attachment."),
    SMART(DownloadPolicyProvider.SMART, "Smart", "Files a browser would run (HTML, SVG, scripts ...) are downloaded; other files are shown in the browser."),
    INSECURE(DownloadPolicyProvider.INSECURE, "Insecure", "Every raw file is shown in the browser.");

    private final String policy;
    private final String title;
    private final String description;

    PolicyDescription(String policy, String title, String description) {
        this.policy = policy;
        this.title = title;
        this.description = description;
    }

    /**
     * @return the description of the named policy; SMART for an unknown name
     */
    public static PolicyDescription forName(String policy) {
        // The comparison is exact and case-sensitive against each entry's policy constant. A name
        // that equals none of the three, including null, falls through to SMART.
        for (PolicyDescription d : values()) {
            if (d.policy.equals(policy)) {
                return d;
            }
        }
        return SMART;
    }

    public String getPolicy() {
        return policy;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
