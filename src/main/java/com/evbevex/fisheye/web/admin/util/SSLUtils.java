package com.evbevex.fisheye.web.admin.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Checks of the SSL key and trust stores named in the web server settings.
 */
public class SSLUtils {
    private SSLUtils() {
    }

    /**
     * @return true if the store file opens with the password (a Java key store)
     */
    public static boolean isCorrectKeystorePassword(String keystorePath, String password) {
        if (keystorePath == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(keystorePath);
            KeyStore.getInstance(KeyStore.getDefaultType()).load(in, password == null ? null : password.toCharArray());
            return true;
        } catch (IOException e) {
            return false;
        } catch (GeneralSecurityException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
