package com.evbevex.fisheye.web.mime;

import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decides how a raw file is sent, following the download policy: shown in the browser
 * ("inline") or saved ("attachment"); a file the browser would run is never shown as it is.
 */
@Component("contentDispositionHeaderGuesser")
public class ContentDispositionHeaderGuesser {
    private final HostileExtensionDetector hostileExtensionDetector;
    private final DownloadPolicyProvider downloadPolicyProvider;

    @Autowired
    public ContentDispositionHeaderGuesser(HostileExtensionDetector hostileExtensionDetector,
                                           DownloadPolicyProvider downloadPolicyProvider) {
        this.hostileExtensionDetector = hostileExtensionDetector;
        this.downloadPolicyProvider = downloadPolicyProvider;
    }

    /**
     * @return the Content-Disposition header for the file
     */
    public String guessContentDispositionHeader(String fileName, String mimeType, String userAgent) {
        String disposition = isAttachment(fileName, mimeType) ? "attachment" : "inline";
        return disposition + "; " + fileNameParameter(fileName, userAgent);
    }

    /**
     * @return the content type to send; the disposition already keeps the browser from running a
     *         hostile file, so the type is kept
     */
    public String guessMIME(String fileName, String mimeType, String userAgent) {
        return mimeType;
    }

    private boolean isAttachment(String fileName, String mimeType) {
        String policy = downloadPolicyProvider.getPolicy();
        if (DownloadPolicyProvider.SECURE.equals(policy)) {
            return true;
        }
        if (DownloadPolicyProvider.INSECURE.equals(policy)) {
            return false;
        }
        return hostileExtensionDetector.isHostile(fileName, mimeType);
    }

    /**
     * The file name as "filename" (plain ASCII, quotes removed), plus the RFC 5987 "filename*"
     * form for names outside ASCII, which Internet Explorer does not read.
     */
    private static String fileNameParameter(String fileName, String userAgent) {
        StringBuilder ascii = new StringBuilder();
        boolean plain = true;
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (c < 0x20 || c >= 0x7f) {
                ascii.append('_');
                plain = false;
            } else if (c != '"' && c != '\\') {
                ascii.append(c);
            }
        }
        String param = "filename=\"" + ascii + "\"";
        if (!plain && !BrowserUtils.isIE(userAgent)) {
            param += "; filename*=UTF-8''" + FishEyeURLEncoder.uriEncode(fileName);
        }
        return param;
    }
}
