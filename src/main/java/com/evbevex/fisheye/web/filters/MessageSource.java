package com.evbevex.fisheye.web.filters;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A Spring component that contributes system-wide messages (warnings about the setup) to the
 * pages.
 */
public interface MessageSource {
    /**
     * @return the messages to show for this request; empty for none
     */
    List<SystemMessage> getMessages(HttpServletRequest request);
}
