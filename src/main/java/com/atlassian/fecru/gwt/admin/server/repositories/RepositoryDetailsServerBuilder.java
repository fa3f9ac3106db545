package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.AuthenticationOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;

import java.nio.charset.Charset;

/**
 * Converts one kind of repository settings between the stored form (S) and the admin UI form (C).
 */
public interface RepositoryDetailsServerBuilder<S extends RepositoryData, C extends RepositoryDetails> {
    C toClientType(S repo);

    S toServerType(C details);

    class Utils {
        private Utils() {
        }

        /**
         * Null counts as false.
         */
        public static boolean valueOf(Boolean value) {
            return value != null && value;
        }

        public static String charsetNameOf(Charset charset) {
            return charset == null ? null : charset.name();
        }

        /**
         * A blank name gives null; a name the JVM does not know throws.
         */
        public static Charset charsetOf(String charsetName) {
            return charsetName == null || charsetName.trim().length() == 0 ? null : Charset.forName(charsetName);
        }

        public static AuthenticationOptions toAuthenticationOptions(AuthenticationData data) {
            if (data == null) {
                return new AuthenticationOptions(com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle.NONE, null, null, null, null);
            }
            return new AuthenticationOptions(
                    data.getAuthenticationType() == null ? com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle.NONE
                            : com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle.valueOf(data.getAuthenticationType().name()),
                    data.getPassword(), data.getKeyName(), data.getPassphrase(), data.getPublicKey());
        }

        /**
         * A generated key pair is stored as a key without passphrase; its key name is the name
         * the pair is held under in the session until it is saved.
         */
        public static AuthenticationData toAuthenticationData(AuthenticationOptions options) {
            AuthenticationData data = new AuthenticationData();
            if (options == null || options.getStyle() == null) {
                data.setAuthenticationStyle(AuthenticationStyle.NONE);
                return data;
            }
            data.setAuthenticationStyle(options.getStyle() == com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle.GEN_SSH_KEY_PAIR
                    ? AuthenticationStyle.SSH_KEY_WITHOUT_PASSPHRASE : AuthenticationStyle.valueOf(options.getStyle().name()));
            data.setPassword(options.getPassword());
            data.setKeyName(options.getKeyName());
            data.setPassphrase(options.getPassphrase());
            return data;
        }
    }
}
