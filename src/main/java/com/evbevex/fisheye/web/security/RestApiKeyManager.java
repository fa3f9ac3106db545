package com.evbevex.fisheye.web.security;

import org.springframework.stereotype.Component;

/**
 * The security admin page's handle on REST API keys. The program issues no API keys of its own;
 * REST clients sign in like any other user.
 */
@Component("restApiKeyManager")
public class RestApiKeyManager {
}
