package com.evbevex.fisheye.user;

import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.user.crowd.CrowdAuth;
import com.evbevex.fisheye.user.ldap.LDAPAuth;
import com.evbevex.fisheye.user.os.HostAuth;

import org.springframework.stereotype.Component;

/**
 * Creates the external authenticator named by the security section of the config.
 */
@Component("authenticationFactory")
public class AuthenticationFactory {

    /**
     * @return the configured external authenticator, or null when only built-in authentication is
     * configured
     */
    public Auth getAuth(SecurityType security) {
        if (security == null)
            return null;
        if (security.isSetLdap())
            return new LDAPAuth(security.getLdap());
        if (security.isSetCrowd())
            return new CrowdAuth(security.getCrowd());
        if (security.isSetAjp())
            return new AJPAuth(security.getAjp());
        if (security.isSetCustom())
            return new CustomAuth(security.getCustom());
        if (security.isSetHostAuth())
            return new HostAuth(security.getHostAuth());
        return null;
    }
}
