package com.atlassian.fecru.gwt.core.server;

import com.atlassian.fecru.gwt.core.client.LoggingRPCService;
import com.evbevex.fisheye.logging.Logs;
import org.springframework.stereotype.Component;

/**
 * Writes the errors the browser code reports to the application log; reached through the GWT RPC
 * servlet as bean "LoggingRPCService".
 */
@Component("LoggingRPCService")
public class LoggingRPCServiceImpl implements LoggingRPCService {
    public void error(String message) {
        Logs.APP_LOG.error("Browser error: " + message);
    }
}
