package com.evbevex.fisheye.web.mime;

import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * The download policy of this server: the system property fisheye.download.policy ("secure",
 * "smart" or "insecure"), "smart" when it is not set or not one of these.
 */
@Component("downloadPolicyProvider")
public class FisheyeDownloadPolicyProvider implements DownloadPolicyProvider {
    public static final String POLICY_PROPERTY = "fisheye.download.policy";

    public String getPolicy() {
        String policy = System.getProperty(POLICY_PROPERTY, SMART).trim().toLowerCase(Locale.US);
        if (SECURE.equals(policy) || INSECURE.equals(policy)) {
            return policy;
        }
        return SMART;
    }
}
