package com.evbevex.fisheye.logging;

import com.atlassian.fecru.profiling.FirePHPTeeLogger;
import com.atlassian.fecru.utils.DebugAware;
import com.atlassian.fisheye.util.DevMode;
import com.atlassian.util.profiling.UtilTimerLogger;
import com.atlassian.util.profiling.UtilTimerStack;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.web.admin.actions.HtmlTesterLayout;
import com.evbevex.shaj.log.Log;
import com.evbevex.shaj.log.Log4Log;
import com.google.common.collect.ImmutableList;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * convenience access to some loggers
 *
 */
public class Logs {
    public static class Warnings {
        public static boolean warnOnDupicatesInAttic = true;
        public static boolean warnOnDupicatesInAtticJustOnce = true;
        public static boolean warnMailerNotConfiguredJustOnce = true;
    }

    public static final Logger APP_LOG = Logger.getLogger("fisheye");
    public static final Logger MAIL_LOG = Logger.getLogger("fisheye.mail");
    public static final Logger CONSOLE = Logger.getLogger("fisheye.console");
    public static final Logger DEBUG_LOG = Logger.getLogger("fisheye.debug");
    public static final Logger PERF_LOG = Logger.getLogger("fisheye.perf");
    public static final Logger CRUC_SCM_LOG = Logger.getLogger("crucible.scm");

    private static final List<String> otherDebugLoggers = new ImmutableList.Builder<String>()
            .add("com.atlassian.stash.rest.client.applinks")
            .add("com.atlassian.fecru.plugin.jira")
            .add("com.atlassian.fecru.plugins.jirarest")
            .build();

    public static void setConsoleLevel(Level level) {
        Appender consoleAppender = APP_LOG.getAppender("console");
        // The instanceof test also rejects a missing "console" appender, so this is a no-op when
        // none is attached.
        if (consoleAppender != null && consoleAppender instanceof ConsoleAppender) {
            ((ConsoleAppender) consoleAppender).setThreshold(level);
        }
    }

    public static void init() {
        Log.Factory.setInstance(new Log4Log(APP_LOG));
        // route java.util.logging through SLF4J (unless the bridge is already installed)
        Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
        // Installing the bridge again would add a second handler and duplicate every
        // java.util.logging record.
        boolean installSLF4JBridgeHandler = true;
        if (handlers != null) {
            for (Handler handler : handlers) {
                if (handler instanceof SLF4JBridgeHandler) {
                    installSLF4JBridgeHandler = false;
                    break;
                }
            }
        }
        if (installSLF4JBridgeHandler) {
            SLF4JBridgeHandler.install();
        }
        initProfilingLogger();

        // console output defaults to info level
        setConsoleLevel(Level.INFO);
    }

    /**
     * svnkit logs through java.util.logging, whose records reach log4j through the SLF4J bridge
     * that init() installs; installs the bridge if init() has not run yet.
     */
    public static void addSvnKitHandler() {
        if (!SLF4JBridgeHandler.isInstalled()) {
            SLF4JBridgeHandler.install();
        }
    }

    private static void initProfilingLogger() {
        UtilTimerStack.setLogger(getProfilingLogger());
    }

    public static FirePHPTeeLogger getProfilingLogger() {
        return profilingLogger;
    }

    /**
     * Declared before profilingLogger so it is initialised first. The wrapped logger forwards
     * profiler output only while this flag is true.
     */
    private static boolean profilingLogThrough = false;
    private static FirePHPTeeLogger profilingLogger =
            new FirePHPTeeLogger(new UtilTimerLogger() {
                boolean logThrough = DevMode.isProfilingLogged();

                public void log(String profilerOutput) {
                    if (profilingLogThrough) {
                        APP_LOG.debug(profilerOutput);
                    }
                }
            });

    private static int ANON_COUNTER = 1;

    /**
     * Gets a Log4j logger that can be used to configure debug logging at (often) the command
     * line.
     *
     * @return anonymous logger
     */
    public static Logger makeAnonymousLogger() {
        // Each call creates a distinct name (fisheye.debug.1, fisheye.debug.2, ...) with level
        // ALL, independent of the level set on APP_LOG.
        Logger logger = Logger.getLogger("fisheye.debug." + (ANON_COUNTER++));
        logger.setLevel(Level.ALL);
        return logger;
    }

    /**
     * Tests may use this to set NDC etc to whatever we like
     *
     * @param out          to append to
     * @param debugLogName to use
     * @param style        to use
     * @return the appender
     */
    public static Appender makeTestAppender(Writer out, String debugLogName, Map style) {
        Layout layout =
                new HtmlTesterLayout(style != null ? style : HtmlTesterLayout.getDefaultStyle(), debugLogName);
        WriterAppender app = new WriterAppender(layout, out);
        app.setThreshold(Level.ALL);
        // Flushing after every event means the writer holds each message as soon as it is logged.
        app.setImmediateFlush(true);
        return app;
    }

    public static boolean isDebugMode() {
        // This is an exact level match, so APP_LOG set to TRACE or ALL reports false.
        return Logs.APP_LOG.getLevel() == Level.DEBUG;
    }

    /**
     * suppresses a common set of console messages, useful for switches and cmd line usages
     */
    public static void setupQuietMode() {
        Logs.setConsoleLevel(Level.OFF);
    }

    public static void setupDebugMode() {
        setDebugMode(Level.DEBUG);
    }

    public static void disableDebugMode() {
        setDebugMode(Level.INFO);
    }

    private static void setDebugMode(Level level) {
        APP_LOG.setLevel(level);
        // The listed loggers sit outside the "fisheye" hierarchy, so they need their levels set
        // separately.
        for (String logger : otherDebugLoggers) {
            Logger.getLogger(logger).setLevel(level);
        }
        boolean state = level.equals(Level.DEBUG);
        // Before the Spring context exists only the logger levels change; DebugAware components
        // are not notified.
        if (SpringContext.isSetup()) {
            for (DebugAware component : SpringContext.getComponentsByClass(DebugAware.class)) {
                component.setDebug(state);
            }
        }
    }

    /**
     * To enable HTTP tracing, set the wire log level to Level.DEBUG
     */
    public static void disableWireDebugMode() {
        Logger.getLogger("httpclient.wire").setLevel(Level.OFF);
    }

    public static void enableWireDebugMode() {
        Logger.getLogger("httpclient.wire").setLevel(Level.DEBUG);
    }

    public static void enableProfilerOutputLogging() {
        // Activates the timer stack before enabling pass-through, so profiler output can reach
        // APP_LOG.
        UtilTimerStack.setActive(true);
        profilingLogThrough = true;
    }

    public static void disableProfilerOutputLogging() {
        profilingLogThrough = false;
        // The timer stack stays active while browser profiling still needs it; only the log
        // pass-through is turned off.
        if (!DevMode.isProfilingInBrowser()) { // only turn off if we aren't profiling in the browser
            UtilTimerStack.setActive(false);
        }
    }

    /**
     * Add a simple warning message to the standard warn log, and then debug log the full exception
     *
     * @param baseMessage The base warning message to add to the warning log
     * @param e           The exception to add to the debug log, with extra details added to the warning
     */
    public static void logWarningWithDetailToDebug(String baseMessage, Throwable e) {
        // The warning carries only the exception summary; the stack trace goes to the debug line
        // below.
        String warningMessage = baseMessage
                + ": " + e.toString()
                + (APP_LOG.isDebugEnabled() ? "(see debug logs for more details)" : " (enable debug logging for more details)");

        APP_LOG.warn(warningMessage);
        APP_LOG.debug(baseMessage, e);
    }
}
