/*
 * Switches application logging between debug and normal mode on each execute call, choosing the
 * direction from Logs.isDebugMode(). Turning debug on also enables wire debugging and profiler
 * output only when the matching flags were set through the setters first. Turning it off disables
 * all three, whatever the flags say.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.logging.Logs;
import com.opensymphony.xwork.ActionSupport;

public class ToggleDebugModeAdminAction extends ActionSupport {
    private boolean enableWireDebug = false;
    private boolean enableProfiling = false;

    public void setEnableWireDebug(boolean enableWireDebug) {
        this.enableWireDebug = enableWireDebug;
    }

    public void setEnableProfiling(boolean enableProfiling) {
        this.enableProfiling = enableProfiling;
    }

    public boolean isEnableWireDebug() {
        return enableWireDebug;
    }

    public boolean isEnableProfiling() {
        return enableProfiling;
    }

    public String execute() {
        if (Logs.isDebugMode()) {
            Logs.APP_LOG.info("Disabling DEBUG, log level was " + Logs.APP_LOG.getLevel() + " but will now be set to INFO");
            Logs.disableDebugMode();
            Logs.disableWireDebugMode();
            Logs.disableProfilerOutputLogging();
        } else {
            // The level is captured before setupDebugMode changes it, so the log line can report
            // what it was before.
            String previousLevel = Logs.APP_LOG.getLevel().toString();
            Logs.setupDebugMode();
            if (enableWireDebug) {
                Logs.enableWireDebugMode();
            }
            if (enableProfiling) {
                Logs.enableProfilerOutputLogging();                
            }
            Logs.APP_LOG.info("Turning ON DEBUG, log level was " + previousLevel + " but will now be set to DEBUG");
        }
        return SUCCESS;
    }

}
