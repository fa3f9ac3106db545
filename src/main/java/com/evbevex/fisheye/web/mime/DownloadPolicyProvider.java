package com.evbevex.fisheye.web.mime;

/**
 * Says how raw file downloads are served: "secure" (always as an attachment), "smart" (types a
 * browser would run, such as HTML, as an attachment; the rest shown in the browser) or
 * "insecure" (always shown in the browser).
 */
public interface DownloadPolicyProvider {
    String SECURE = "secure";
    String SMART = "smart";
    String INSECURE = "insecure";

    String getPolicy();
}
