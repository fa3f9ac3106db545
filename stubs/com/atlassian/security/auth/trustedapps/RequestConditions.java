// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// the limits on the requests a trusted application may make: how long its certificates stay
// valid, and the URL and IP address patterns they may come from and go to.
package com.atlassian.security.auth.trustedapps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class RequestConditions {
    private final long certificateTimeout;
    private final List<String> urlPatterns;
    private final List<String> ipPatterns;

    private RequestConditions(long certificateTimeout, List<String> urlPatterns, List<String> ipPatterns) {
        this.certificateTimeout = certificateTimeout;
        this.urlPatterns = Collections.unmodifiableList(urlPatterns);
        this.ipPatterns = Collections.unmodifiableList(ipPatterns);
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getCertificateTimeout() {
        return certificateTimeout;
    }

    public Iterable<String> getURLPatterns() {
        return urlPatterns;
    }

    public Iterable<String> getIPPatterns() {
        return ipPatterns;
    }

    public static final class Builder {
        private long certificateTimeout;
        private final List<String> urlPatterns = new ArrayList<String>();
        private final List<String> ipPatterns = new ArrayList<String>();

        private Builder() {
        }

        public Builder setCertificateTimeout(long certificateTimeout) {
            this.certificateTimeout = certificateTimeout;
            return this;
        }

        public Builder addURLPattern(String... patterns) {
            urlPatterns.addAll(Arrays.asList(patterns));
            return this;
        }

        public Builder addIPPattern(String... patterns) {
            ipPatterns.addAll(Arrays.asList(patterns));
            return this;
        }

        public RequestConditions build() {
            return new RequestConditions(certificateTimeout, new ArrayList<String>(urlPatterns), new ArrayList<String>(ipPatterns));
        }
    }
}
